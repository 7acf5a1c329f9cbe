/*
 * Turns a brace block into one control-flow node for its opening tokens, linked to the graph built
 * from its children, which are transformed between opening and closing a def-use scope. The
 * block's exits are the children's exits.
 */
package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * A rule for anonymous blocks of the form {....}.
 */
public class AnonymousBlockRule implements IControlFlowRule {

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context,
			ControlFlowCreator creator) throws SolmeRioException {
		// Only the first entity is used, so the list must not be empty.
		ShallowEntity entity = entities.get(0);

		// The node holds only the block's own start tokens; the children's tokens go into their
		// own nodes.
		ControlFlowNode blockNode = context.createNode(entity.ownStartTokens(), false);

		Result result = RuleUtils.transformInNewScope(creator, context, entity.getChildren());
		ControlFlowNode.link(blockNode, result.getEntryNode());

		// The block node is the entry, so predecessors reach the children only through it.
		return new Result(1, blockNode, result.getExitNodes());
	}

}
