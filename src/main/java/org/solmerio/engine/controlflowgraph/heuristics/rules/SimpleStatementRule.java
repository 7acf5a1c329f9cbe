/*
 * Maps a plain statement to one control-flow node holding all of its tokens; that node is both the
 * entry and the only exit.
 */
package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;

/**
 * Simple code statements.
 */
public class SimpleStatementRule implements IControlFlowRule {

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator) {
		ControlFlowNode node = context.createNode(entities.get(0).includedTokens(), false);

		// Unlike a return, the node is its own exit, so the next statement's graph can attach
		// after it.
		return new Result(1, node, Arrays.asList(node));
	}

}
