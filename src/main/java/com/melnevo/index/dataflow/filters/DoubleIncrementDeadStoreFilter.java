/*
 * Suppresses a dead-store finding when the statement's tokens contain more than one
 * self-modification of the reported variable.
 */
package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Filters double increments.
 */
public class DoubleIncrementDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(ITokenElement node, List<ShallowEntity> fileEntities,
			ControlFlowGraph cfg, ControlFlowNode statement, String variable) {
		List<TokenPatternMatch> matches = CLikeDefUseHeuristicBase.SELF_MODIFICATION_PATTERN
				.findAll(statement.getTokens());
		// Counts matches of the shared self-modification pattern whose captured group is exactly
		// the variable. It returns true as soon as the count reaches two. For example, two matches
		// naming i give 1, then 2, which is filtered.
		int count = 0;
		for (TokenPatternMatch match : matches) {
			if (match.groupString(0).equals(variable)) {
				++count;
			}
			if (count > 1) {
				return true;
			}
		}
		return false;
	}
}
