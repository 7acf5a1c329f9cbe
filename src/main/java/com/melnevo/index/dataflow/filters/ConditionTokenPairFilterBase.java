package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

import org.solmerio.lib.commons.visitor.VisitorUtils;

/** Filters findings on variables for which a condition of the method contains a certain pair of adjacent tokens. */
public abstract class ConditionTokenPairFilterBase implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement node, List<ShallowEntity> fileEntities, ControlFlowGraph cfg,
			ControlFlowNode statement, String variable) {
		// Scans every node of the method's graph; the first matching pair in any condition filters
		// the finding.
		for (ControlFlowNode cfgNode : VisitorUtils.listAllDepthFirst(cfg.getRoot(), ControlFlowNode.WALKER)) {
			// Only nodes carrying a condition are inspected.
			if (cfgNode.getCondition() == null) {
				continue;
			}
			List<IToken> tokens = cfgNode.getTokens();
			// Stops one token early so next always exists; conditions with fewer than two tokens
			// never match.
			for (int i = 0; i + 1 < tokens.size(); i++) {
				if (isMatchingPair(tokens.get(i), tokens.get(i + 1), variable)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Returns whether the token and the one following it in a condition lead to filtering the variable. */
	protected abstract boolean isMatchingPair(IToken token, IToken next, String variable);
}
