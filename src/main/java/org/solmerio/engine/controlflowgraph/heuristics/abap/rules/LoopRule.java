package org.solmerio.engine.controlflowgraph.heuristics.abap.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext.JumpScope;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.RuleUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Rule for loops checked at their head (WHILE, LOOP AT, PROVIDE, SELECT ... ENDSELECT; also C-style while and for):
 * the head branches into the body (yes) or behind the loop (no); the end of the body and continue statements return
 * to the head, break statements leave the loop.
 */
public class LoopRule implements IControlFlowRule {

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity loop = entities.get(0);
		// This is decided before the head is created, because the node needs to know whether it
		// branches.
		boolean conditional = isConditional(loop);
		context.getDefUseHeuristic().openNewScope();
		ControlFlowNode head = context.createNode(loop.ownStartTokens(), conditional);
		// The jump scope encloses only the body, so break and continue inside it bind to this
		// loop. Nested loops open their own scope.
		context.openJumpScope(true);
		Result body = RuleUtils.transformInNewScope(creator, context, loop.getChildren());
		JumpScope scope = context.closeJumpScope();
		context.getDefUseHeuristic().closeCurrentScope();

		ControlFlowNode.link(conditional ? context.startBranch(head, true) : head, body.getEntryNode());
		for (ControlFlowNode node : body.getExitNodes()) {
			// Body ends and continue statements get loop-return edges back to the head, not plain
			// edges.
			ControlFlowNode.linkLoopReturn(node, head);
		}
		for (ControlFlowNode node : scope.getContinueNodes()) {
			ControlFlowNode.linkLoopReturn(node, head);
		}
		List<ControlFlowNode> exits = new ArrayList<>();
		// A loop without a condition is left only through break nodes; without any, it has no
		// exits.
		if (conditional) {
			exits.add(context.startBranch(head, false));
		}
		exits.addAll(scope.getBreakNodes());
		return new Result(1, head, exits);
	}

	/** Returns whether the loop head decides whether the body is run (else the loop is only left by jumps). */
	protected boolean isConditional(ShallowEntity loop) {
		return true;
	}
}
