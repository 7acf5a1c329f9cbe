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
 * Rule for try statements with catch and finally (ABAP: CLEANUP) parts, found among the children of the try entity
 * (ABAP style) or among its following siblings (C style). The try head may jump to each catch part, since an
 * exception may occur anywhere in the body; all normal exits run through the finally part.
 */
public class TryCatchFinallyRule implements IControlFlowRule {

	/** Matches catch parts. */
	private final IShallowEntityMatcher catchMatcher;

	/** Matches finally parts. */
	private final IShallowEntityMatcher finallyMatcher;

	/** Constructor. */
	public TryCatchFinallyRule(IShallowEntityMatcher catchMatcher, IShallowEntityMatcher finallyMatcher) {
		this.catchMatcher = catchMatcher;
		this.finallyMatcher = finallyMatcher;
	}

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity tryEntity = entities.get(0);
		List<ShallowEntity> children = tryEntity.getChildren();
		int bodyEnd = 0;
		// The body consists of the children before the first catch or finally part.
		while (bodyEnd < children.size() && !isHandler(children.get(bodyEnd))) {
			bodyEnd++;
		}
		List<ShallowEntity> handlers = children.subList(bodyEnd, children.size());
		int consumed = 1;
		// With no handlers among the children, the run of following siblings that match catch or
		// finally is taken. The count then includes the try entity plus that run.
		if (handlers.isEmpty()) {
			while (consumed < entities.size() && isHandler(entities.get(consumed))) {
				consumed++;
			}
			handlers = entities.subList(1, consumed);
		}

		ControlFlowNode head = context.createNode(tryEntity.ownStartTokens(), false);
		Result body = RuleUtils.transformInNewScope(creator, context, children.subList(0, bodyEnd));
		ControlFlowNode.link(head, body.getEntryNode());
		List<ControlFlowNode> exits = new ArrayList<>(body.getExitNodes());

		for (ShallowEntity handler : handlers) {
			if (finallyMatcher.matches(handler)) {
				Result finallyResult = RuleUtils.transformInNewScope(creator, context, handler.getChildren());
				// The head also links to the finally part, since an exception may skip the body
				// and the catches.
				ControlFlowNode.link(head, finallyResult.getEntryNode());
				// All exits gathered so far, from the body and from earlier catches, go through
				// the finally part. After it only its own exits remain, so catches listed after it
				// are not routed through it.
				for (ControlFlowNode exit : exits) {
					ControlFlowNode.link(exit, finallyResult.getEntryNode());
				}
				exits = new ArrayList<>(finallyResult.getExitNodes());
				continue;
			}
			// The catch head and its body are handled within one def-use scope, which is closed
			// right after.
			context.getDefUseHeuristic().openNewScope();
			ControlFlowNode catchNode = context.createNode(handler.ownStartTokens(), false);
			Result catchResult = creator.transform(handler.getChildren());
			context.getDefUseHeuristic().closeCurrentScope();
			// The head may jump to every catch, since an exception can occur anywhere in the body.
			ControlFlowNode.link(head, catchNode);
			ControlFlowNode.link(catchNode, catchResult.getEntryNode());
			exits.addAll(catchResult.getExitNodes());
		}
		return new Result(consumed, head, exits);
	}

	/** Returns whether the entity is a catch or finally part. */
	private boolean isHandler(ShallowEntity entity) {
		return catchMatcher.matches(entity) || finallyMatcher.matches(entity);
	}
}
