package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.commons.findings.FindingCategory;
import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.findings.util.FindingUtils;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for creating Findings with {@link ControlFlowNode#getTokens()} as
 * location. The actual findings must be implemented by subclasses.
 */
public abstract class FindingsCreatorBase<ResultT extends DataflowAnalysisResult<?, ?>>
		implements IDataflowFindingsCreator<ResultT> {

	/** Name of the Findings category for dataflow findings. */
	public static final String FINDING_CATEGORY = "Dataflow";
	/**
	 * Set by createFindings; createFinding relies on it, so it must not be called before
	 * createFindings.
	 */
	private FindingGroup group;
	private final List<IFalsePositiveFilter> filters;
	private final String groupName;

	public FindingsCreatorBase(List<IFalsePositiveFilter> filters, String groupName) {
		this.filters = filters;
		this.groupName = groupName;
	}

	@Override
	public void createFindings(ITokenElement element, ResultT result) throws SolmeRioException {
		FindingReport findingReport = NodeUtils.getFindingReport(NodeUtils.getRootNode(element));
		FindingCategory findingCategory = findingReport.getOrCreateCategory(FINDING_CATEGORY);
		group = findingCategory.getOrCreateFindingGroup(groupName);
		createFindingsInGroup(element, result, group);
	}

	/**
	 * Creates the findings in the given finding group from the data flow result.
	 * 
	 */
	protected abstract void createFindingsInGroup(ITokenElement element, ResultT result, FindingGroup group)
			throws SolmeRioException;

	/**
	 * Helper method to create a findings for the given {@link ControlFlowNode}.
	 */
	protected void createFinding(ITokenElement element, ControlFlowGraph controlFlowGraph, ControlFlowNode node,
			String variableName) throws SolmeRioException {
		List<ShallowEntity> entities = NodeUtils.getTypedList(element, "ShallowEntities", ShallowEntity.class);
		for (IFalsePositiveFilter filter : filters) {
			// Any filter accepting the finding suppresses it; the shallow entities are fetched
			// once for all filters.
			if (filter.isFiltered(element, entities, controlFlowGraph, node, variableName)) {
				return;
			}
		}
		List<IToken> tokens = node.getTokens();

		// Assumes the node has at least one token; an empty token list throws here.
		IToken firstToken = tokens.get(0);
		IToken lastToken = CollectionUtils.getLast(tokens);
		// The location spans from the start of the first token to the end of the last token of the
		// node.
		TextRegionLocation location =
				ResourceUtils.createTextRegionLocationForFilteredOffsets(element, firstToken.getOffset(),
						lastToken.getEndOffset());

		FindingUtils.createAndAttachFinding(group, getMessage(variableName, node, element.getLanguage()),
				element, location, "Dataflow Findings");
	}

	/**
	 * Returns the message of the finding depending on the actual type of data flow
	 * analysis.
	 * 
	 */
	protected abstract String getMessage(String variableName, ControlFlowNode node, ELanguage language);
}
