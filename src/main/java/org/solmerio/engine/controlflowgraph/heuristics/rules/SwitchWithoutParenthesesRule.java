package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext.JumpScope;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Rule for switch (ABAP: CASE) statements whose head is taken as a whole. The children are transformed with the case
 * label rule; the head jumps to every label, and without a default label also behind the switch.
 */
public class SwitchWithoutParenthesesRule implements IControlFlowRule {

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity switchEntity = entities.get(0);
		ControlFlowNode head = context.createNode(switchEntity.ownStartTokens(), false);
		// The scope must be open while the children are transformed, so that their case labels and
		// breaks are collected in it.
		context.openJumpScope(false);
		Result body = RuleUtils.transformInNewScope(creator, context, switchEntity.getChildren());
		JumpScope scope = context.closeJumpScope();

		List<ControlFlowNode> exits = new ArrayList<>(body.getExitNodes());
		// A break leaves the switch, so every break node is also an exit.
		exits.addAll(scope.getBreakNodes());
		// Without any case label, the head flows straight into the body.
		if (scope.getCaseLabelNodes().isEmpty()) {
			ControlFlowNode.link(head, body.getEntryNode());
		}
		for (ControlFlowNode label : scope.getCaseLabelNodes()) {
			ControlFlowNode.link(head, label);
		}
		// Without a default label it is possible that no label matches, so the head itself also
		// exits behind the switch.
		if (!scope.hasDefaultLabel()) {
			exits.add(head);
		}
		// Only the switch entity is consumed, because its labels are its children.
		return new Result(1, head, exits);
	}
}
