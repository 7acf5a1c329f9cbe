package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** A dataflow analysis that runs on the control flow graph of one method. */
public interface IDataflowAnalysis {

	/**
	 * Analyzes the graph of a method in the element and creates findings that
	 * pass the given filters.
	 */
	void analyze(ITokenElement element, ControlFlowGraph controlFlowGraph, List<IFalsePositiveFilter> falsePositiveFilters,
			ISolmeRioLogger logger) throws SolmeRioException;
}
