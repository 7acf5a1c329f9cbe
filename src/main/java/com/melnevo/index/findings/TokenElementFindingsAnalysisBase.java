package com.melnevo.index.findings;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of analyses that inspect each added or changed token element of the content index on its own and
 * store the findings in their own partition of the findings index (replacing the element's earlier findings);
 * the findings of deleted elements are removed.
 */
public abstract class TokenElementFindingsAnalysisBase extends ContentIndexInputProcessorBase {

	/** The findings index. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index.")
	public FindingsIndex findingsIndex;

	/** The findings schema index. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the findings schema from.")
	public FindingsSchemaIndex schemaIndex;

	/** The partition of the findings index holding the findings of this analysis. */
	private final String partition;

	/** The category of the findings. */
	private final String categoryName;

	/** Constructor. */
	protected TokenElementFindingsAnalysisBase(String partition, String categoryName) {
		// The partition and category are fixed per subclass, and every finding added through the
		// helpers below carries this category.
		this.partition = partition;
		this.categoryName = categoryName;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Deleted elements lose their findings before the added or changed ones are analyzed.
		findingsIndex.removeFindings(partition, contentDelta.getDeletedKeysAsStrings());
		List<String> paths = contentDelta.getAddedOrChangedKeysAsStrings();
		// The infos are read by position, so each entry must belong to the path at the same index;
		// a null entry means the element has no index info.
		List<TokenElementInfo> infos = contentIndex.getValues(paths, true);
		PairList<String, List<IndexFinding>> findings = new PairList<>();
		List<String> removedPaths = new ArrayList<>();
		for (int i = 0; i < paths.size(); i++) {
			TokenElementInfo info = infos.get(i);
			// Elements without info, or in a language the subclass skips, have their earlier
			// findings removed instead of kept stale.
			if (info == null || !isAnalyzed(info.getLanguage())) {
				removedPaths.add(paths.get(i));
				continue;
			}
			// Each analyzed element gets its own list even when it stays empty, so that setting it
			// replaces any earlier findings of the element.
			List<IndexFinding> elementFindings = new ArrayList<>();
			analyze(TokenElementIndexDeltaScope.convertToElement(info), info, elementFindings);
			findings.add(paths.get(i), elementFindings);
		}
		findingsIndex.removeFindings(partition, removedPaths);
		// All analyzed elements are written in one call, with the schema read from the schema
		// index.
		findingsIndex.setFindings(partition, findings, schemaIndex.getFindingsSchema());
		return null;
	}

	/** Returns whether elements of the language are analyzed. */
	protected abstract boolean isAnalyzed(ELanguage language);

	/** Analyzes the element (whose index info is given), adding its findings to the list. */
	protected abstract void analyze(ITokenElement element, TokenElementInfo info, List<IndexFinding> findings)
			throws SolmeRioException;

	/** Adds a finding of the group for the (inclusive) offsets of the filtered text of the element. */
	protected void addFinding(List<IndexFinding> findings, ITokenElement element, String groupName, String message,
			int startOffset, int endOffset) throws SolmeRioException {
		// The offsets are inclusive and refer to the element's filtered text, not its raw content.
		findings.add(new IndexFinding(groupName, categoryName, message,
				ResourceUtils.createTextRegionLocationForFilteredOffsets(element, startOffset, endOffset)));
	}

	/** Adds a finding of the group for the (1-based, inclusive) lines of the filtered text of the element. */
	protected void addLineFinding(List<IndexFinding> findings, ITokenElement element, String groupName,
			String message, int startLine, int endLine) throws SolmeRioException {
		findings.add(new IndexFinding(groupName, categoryName, message,
				ResourceUtils.createTextRegionLocationForFilteredLines(element, startLine, endLine)));
	}
}
