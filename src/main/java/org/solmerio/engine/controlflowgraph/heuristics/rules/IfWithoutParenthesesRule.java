package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Rule for if statements whose condition is taken as the whole head of the entity (no parentheses are needed, as in
 * ABAP). Else-if and else parts are found either among the children of the if entity (ABAP style, closed by ENDIF) or
 * among its following siblings (C style).
 */
public class IfWithoutParenthesesRule implements IControlFlowRule {

	/** Matches else-if parts. */
	private final IShallowEntityMatcher elseIfMatcher;

	/** Matches else parts. */
	private final IShallowEntityMatcher elseMatcher;

	/** Constructor. */
	public IfWithoutParenthesesRule(IShallowEntityMatcher elseIfMatcher, IShallowEntityMatcher elseMatcher) {
		this.elseIfMatcher = elseIfMatcher;
		this.elseMatcher = elseMatcher;
	}

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		// The first entity is the if statement itself; any else-if or else siblings follow it in
		// the list.
		ShallowEntity ifEntity = entities.get(0);
		List<ShallowEntity> children = ifEntity.getChildren();
		int firstPart = 0;
		// Children before the first else-if or else part form the body of the yes branch.
		while (firstPart < children.size() && !isPart(children.get(firstPart))) {
			firstPart++;
		}
		List<ShallowEntity> parts;
		// Counts the if entity; sibling parts are added at the end.
		int consumed = 1;
		// Parts among the children mean ABAP style, and the siblings are left alone. Otherwise the
		// parts are sought among the following siblings.
		if (firstPart < children.size()) {
			parts = children.subList(firstPart, children.size());
		} else {
			parts = entities.subList(1, entities.size());
		}

		List<ControlFlowNode> exits = new ArrayList<>();
		ControlFlowNode condition = context.createNode(ifEntity.ownStartTokens(), true);
		// The entry stays the first condition even though condition moves on along the else-if
		// chain.
		ControlFlowNode entry = condition;
		addBranch(condition, children.subList(0, firstPart), context, creator, exits);
		int index = 0;
		// Each else-if condition hangs on the no branch of the condition before it, so the
		// conditions are tested in order.
		while (index < parts.size() && elseIfMatcher.matches(parts.get(index))) {
			ControlFlowNode elseIfCondition = context.createNode(parts.get(index).ownStartTokens(), true);
			ControlFlowNode.link(context.startBranch(condition, false), elseIfCondition);
			condition = elseIfCondition;
			addBranch(condition, parts.get(index).getChildren(), context, creator, exits);
			index++;
		}
		// The no branch of the last condition leads into the else part. Without an else part it
		// leaves the statement as an exit.
		ControlFlowNode noBranch = context.startBranch(condition, false);
		if (index < parts.size() && elseMatcher.matches(parts.get(index))) {
			Result elseResult = RuleUtils.transformInNewScope(creator, context, parts.get(index).getChildren());
			ControlFlowNode.link(noBranch, elseResult.getEntryNode());
			exits.addAll(elseResult.getExitNodes());
			index++;
		} else {
			exits.add(noBranch);
		}
		// Only sibling parts are consumed by this rule. For example, if, else-if and else as
		// siblings give 1 + 2 = 3.
		if (firstPart == children.size()) {
			consumed += index;
		}
		return new Result(consumed, entry, exits);
	}

	/** Transforms the body of a branch in a new scope and links it as the yes branch of the condition. */
	private static void addBranch(ControlFlowNode condition, List<ShallowEntity> body, DataFlowContext context,
			ControlFlowCreator creator, List<ControlFlowNode> exits) throws SolmeRioException {
		// Each branch body is transformed in its own scope before being linked to the yes branch.
		Result result = RuleUtils.transformInNewScope(creator, context, body);
		ControlFlowNode.link(context.startBranch(condition, true), result.getEntryNode());
		exits.addAll(result.getExitNodes());
	}

	/** Returns whether the entity is an else-if or else part. */
	private boolean isPart(ShallowEntity entity) {
		return elseIfMatcher.matches(entity) || elseMatcher.matches(entity);
	}
}
