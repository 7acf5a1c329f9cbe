/*
 * Models a return statement as a single control-flow node covering all of its tokens. The node is
 * recorded in the context's return nodes and returned with an empty exit list, so this result
 * offers nothing to link a following statement to.
 */
package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Rule for return statements: {@code return expr;}.
 */
public class ReturnRule implements IControlFlowRule {

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator) {
		ControlFlowNode node = context.createNode(entities.get(0).includedTokens(), false);

		// With no exits in the result, this list and the entry node are the two places that hold
		// the node.
		context.getReturnNodes().add(node);

		return new Result(1, node, CollectionUtils.emptyList());
	}

}
