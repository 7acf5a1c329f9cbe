package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** Filters the unused arguments parameter of a program's main method. */
public abstract class MainMethodDeadStoreFilterBase implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement node, List<ShallowEntity> fileEntities, ControlFlowGraph cfg,
			ControlFlowNode statement, String variable) {
		// Only the variable name and the graph decide; the reported statement is ignored.
		return isMainMethodArgumentsParameter(variable, cfg);
	}

	/** Returns whether the variable is the arguments parameter of a main method. */
	protected abstract boolean isMainMethodArgumentsParameter(String variable, ControlFlowGraph controlFlowGraph);
}
