package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;

/** Rule for entities without effect on the control flow (declarations, annotations): no node is created. */
public class IgnoreRule implements IControlFlowRule {

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator) {
		// Consumes exactly the one entity. A null entry node and no exits mean that nothing is
		// added to the graph.
		return new Result(1, null, Collections.emptyList());
	}
}
