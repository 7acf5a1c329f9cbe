/*
 * Builds one node for a break statement and registers it with the shared context as a break,
 * leaving it without exits of its own.
 */
package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;

/** Rule for break statements (ABAP: EXIT): control continues behind the innermost loop or switch. */
public class BreakRule implements IControlFlowRule {

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator) {
		ControlFlowNode node = context.createNode(entities.get(0).includedTokens(), false);
		context.addBreakNode(node);
		// The empty exit list keeps the following sibling from being linked after this node.
		return new Result(1, node, Collections.emptyList());
	}
}
