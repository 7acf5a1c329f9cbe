/*
 * Keeps the abbreviation index in step with the content delta. Files that were deleted lose their
 * abbreviations first. Each changed file that declares a Root abbreviation then has all its
 * declarations stored under that model name, and a changed file without one loses any
 * abbreviations it had before.
 */
package com.melnevo.index.simulink.tracing;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Reads the system abbreviations declared in generated code (e.g.
 * {@code '<Root>' : 'model'} and {@code '<S1>' : 'model/Subsystem'}) into the
 * {@link TracelinkAbbreviationIndex}.
 */
@ASolmeRioProcessor(description = "Reads the system abbreviations declared in generated code.")
public class TracelinkAbbreviationIndexSynchronizer extends ContentIndexInputProcessorBase {

	/** The index to write. */
	@ASolmeRioFieldParameter(parameter = "tracelink-abbreviations", attribute = "rw-index", description = "The index to write.")
	public TracelinkAbbreviationIndex abbreviationIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		abbreviationIndex.removeFiles(contentDelta.getDeletedKeysAsStrings());
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		// The values line up with changedPaths by index, and null means there is no content.
		List<TokenElementInfo> elements = contentIndex.getValues(changedPaths);
		for (int i = 0; i < changedPaths.size(); i++) {
			TokenElementInfo element = elements.get(i);
			if (element == null) {
				continue;
			}
			Map<String, String> abbreviations = SimulinkCodeTraceLinkProvider.parseAbbreviationDeclarations(element);
			// Abbreviation keys are built per model, so without Root nothing can be stored.
			// Removing the file's entries then keeps stale abbreviations from an older version out
			// of the index.
			String modelName = abbreviations.get("Root");
			if (modelName == null) {
				abbreviationIndex.removeFiles(List.of(changedPaths.get(i)));
			} else {
				// Root itself is stored too. For example, declarations '<Root>' : 'ctrl' and
				// '<S1>' : 'ctrl/Sub' store both Root and S1 under model ctrl.
				abbreviationIndex.setAbbreviations(changedPaths.get(i), modelName, abbreviations);
			}
		}
		return null;
	}
}
