package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Filters unused parameters of methods whose signature is dictated by another
 * method (e.g. overriding methods): the parameters cannot simply be removed.
 */
public abstract class OverwrittenMethodDeadStoreFilterBase implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement node, List<ShallowEntity> fileEntities, ControlFlowGraph cfg,
			ControlFlowNode statement, String variable) {
		// isOverwrittenMethod is only consulted for variables that are parameters of the method.
		return FalsePositiveFilterUtils.isMethodParameter(variable, cfg) && isOverwrittenMethod(cfg);
	}

	/** Returns whether the method of the graph has a signature fixed by another method. */
	protected abstract boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph);
}
