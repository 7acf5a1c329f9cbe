package com.melnevo.index.architecture;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.text.TextElementUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Fetches the architecture definition from the content index based on a delta
 * from the ArchitectureReferenceIndex. The delta is expected to have exactly
 * one entry. Thus the trigger must be configured to produce deltas of size 1.
 */
@ASolmeRioProcessor(description = "Fetches the architecture definition from the"
		+ " content index based on a delta from the"
		+ " ArchitectureReferenceIndex. The delta is expected to have exactly one"
		+ " entry. Thus the trigger must  be configured to"
		+ " produce deltas of size 1.")
public class IndexArchitectureDefinitionFetcher extends SolmeRioProcessorBase {

	/** The content index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** The delta. */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "delta", description = "The delta.")
	public KeyDelta changes;

	/** {@inheritDoc} */
	@Override
	public ITextElement process() throws SolmeRioException {
		// Only the added or changed keys are read, so a delta carrying only removals fails the
		// size check below and yields no element.
		List<String> addedOrChanged = changes.getAddedOrChangedKeysAsStrings();
		CCSMAssert.isTrue(addedOrChanged.size() == 1,
				"Expecting exactly 1 addition, but was: " + changes);
		// The single changed key is taken to be the uniform path of the architecture file, which
		// is also the key used to look up its content.
		String uniformPath = addedOrChanged.get(0);
		CCSMAssert.isTrue(uniformPath.endsWith(".architecture"),
				"Expecting architecture file");

		// The delta can name a path whose content is absent from the content index; that case
		// raises a checked exception rather than producing an empty element.
		TokenElementInfo tokenElement = contentIndex.getValue(uniformPath);
		if (tokenElement == null) {
			throw new SolmeRioException("Content not found for: " + uniformPath);
		}
		return TextElementUtils.createInMemoryTextElement(uniformPath,
				tokenElement.getText());
	}

}
