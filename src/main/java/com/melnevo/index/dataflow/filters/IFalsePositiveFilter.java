package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** Filter for the results of the data flow analysis. */
public interface IFalsePositiveFilter {

	/** Returns whether the given finding should be filtered (not reported). */
	boolean isFiltered(ITokenElement node, List<ShallowEntity> fileEntities,
			ControlFlowGraph cfg, ControlFlowNode statement, String variable);

}
