/*
 * Turns a procedure entity into a graph: a head node built from the entity's own start tokens,
 * linked to the graph built from its children. Both are built inside an extra variable scope,
 * which is closed again once the body is done.
 */
package org.solmerio.engine.controlflowgraph.heuristics.abap.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.RuleUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Rule for function-like entities (methods, forms, function modules): the head becomes a node writing the parameters,
 * followed by the body in a new scope.
 */
public class FunctionLikeRule implements IControlFlowRule {

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity function = entities.get(0);
		// The scope must be opened before the head node is created, so variables that the head
		// declares go into this scope and stay visible while the body is built.
		context.getDefUseHeuristic().openNewScope();
		ControlFlowNode head = context.createNode(function.ownStartTokens(), false);
		Result body = RuleUtils.transformInNewScope(creator, context, function.getChildren());
		context.getDefUseHeuristic().closeCurrentScope();
		ControlFlowNode.link(head, body.getEntryNode());
		// The head is the entry node; the exit nodes are those of the body.
		return new Result(1, head, body.getExitNodes());
	}
}
