package com.melnevo.index.dataflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.EFindingKeys;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.FindingCategory;
import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.IElement;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.util.ResourceTraversalUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the findings attached to an analyzed scope in a partition of the findings index: each element of the scope
 * gets the findings located in it (possibly none), replacing its earlier ones; the paths deleted by the content
 * delta lose their findings. The findings schema is applied when storing.
 */
@ASolmeRioProcessor(description = "Stores the findings of a scope in a partition of the findings index.")
public class ScopeFindingsIndexWriter extends SolmeRioProcessorBase {

	/** The analyzed scope carrying the findings. */
	@ASolmeRioFieldParameter(parameter = "input", attribute = "ref", description = "The analyzed scope.")
	public IResource input;

	/** The partition of the findings index. */
	@ASolmeRioFieldParameter(parameter = "partition", attribute = "name", description = "The findings partition.")
	public String partition;

	/** The content delta, giving the deleted paths. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "delta", optional = true, description = "The content delta.")
	public KeyDelta contentDelta = KeyDelta.EMPTY;

	/** The findings index. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index.")
	public FindingsIndex findingsIndex;

	/** The findings schema index. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The findings schema.")
	public FindingsSchemaIndex schemaIndex;

	/** The analyzed commit (its timestamp becomes the findings' analysis timestamp). */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The analyzed commit.")
	public CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Every element path starts with an empty list, so an element whose findings all vanished
		// still has its stored findings removed.
		Map<String, ArrayList<IndexFinding>> findings = new HashMap<>();
		for (String uniformPath : ResourceTraversalUtils.createUniformPathToElementMap(input, IElement.class).keySet()) {
			findings.put(uniformPath, new ArrayList<>());
		}
		for (FindingCategory category : NodeUtils.getFindingReport(NodeUtils.getRootNode(input)).getCategories()) {
			for (FindingGroup group : category.getGroups()) {
				for (Finding finding : group.getFindings()) {
					// The key is the finding's uniform path and must match an element path of the
					// scope exactly.
					ArrayList<IndexFinding> list = findings.get(finding.getLocation().getUniformPath());
					// Findings located outside the elements of the scope are dropped.
					if (list != null) {
						list.add(toIndexFinding(finding));
					}
				}
			}
		}
		// Paths deleted by the delta are removed even though they are no longer elements of the
		// scope.
		storeFindings(findingsIndex, schemaIndex, partition, findings, contentDelta.getDeletedKeysAsStrings());
		return null;
	}

	/**
	 * Stores the findings of the paths in the partition; paths without findings and the removed paths lose their
	 * stored findings.
	 */
	public static void storeFindings(FindingsIndex findingsIndex, FindingsSchemaIndex schemaIndex, String partition,
			Map<String, ArrayList<IndexFinding>> findings, List<String> removedPaths) throws SolmeRioException {
		// Copied so the caller's list is never modified.
		List<String> pathsWithoutFindings = new ArrayList<>(removedPaths);
		PairList<String, ArrayList<IndexFinding>> pathsWithFindings = new PairList<>();
		for (Map.Entry<String, ArrayList<IndexFinding>> entry : findings.entrySet()) {
			if (entry.getValue().isEmpty()) {
				pathsWithoutFindings.add(entry.getKey());
			} else {
				pathsWithFindings.add(entry.getKey(), entry.getValue());
			}
		}
		// Removal runs before setting, so a path that is both in removedPaths and has findings
		// keeps its new findings.
		findingsIndex.removeFindings(partition, pathsWithoutFindings);
		findingsIndex.setFindings(partition, pathsWithFindings, schemaIndex.getFindingsSchema());
	}

	/** Converts the finding, keeping its statement path and string properties. */
	@SuppressWarnings("unchecked")
	private IndexFinding toIndexFinding(Finding finding) {
		// The finding's group name and category name are taken over as is.
		IndexFinding result = new IndexFinding(finding.getParent().getName(),
				finding.getParent().getCategory().getName(), finding.getMessage(), finding.getLocation());
		// All findings of one run get the same commit timestamp.
		result.setAnalysisTimestamp(commit.getTimestamp());
		Object statementPath = finding.getValue(EFindingKeys.STATEMENT_PATHS.toString());
		// Only a list-valued statement path is taken; its elements are not checked to be
		// StatementPathElement objects.
		if (statementPath instanceof List) {
			result.setStatementPath((List<StatementPathElement>) statementPath);
		}
		for (Map.Entry<String, Object> property : finding.getProperties().entrySet()) {
			// Properties with non-string values are dropped.
			if (property.getValue() instanceof String) {
				result.setProperty(property.getKey(), property.getValue());
			}
		}
		return result;
	}
}
