package com.melnevo.index.dataflow;

import java.util.Map;
import java.util.Map.Entry;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * The result of a dataflow analysis on one control flow graph: for each node the
 * facts (variable to value) that hold at it.
 *
 * @param <KeyT>
 *            the tracked variables
 * @param <ValueT>
 *            the values of the variables
 */
public class DataflowAnalysisResult<KeyT, ValueT> {

	/** The analyzed graph. */
	private final ControlFlowGraph controlFlowGraph;

	/** Facts per node and variable. */
	private final TwoDimHashMap<ControlFlowNode, KeyT, ValueT> facts = new TwoDimHashMap<>();

	/** Constructor; copies the given per-node states. */
	public DataflowAnalysisResult(ControlFlowGraph controlFlowGraph,
			Map<ControlFlowNode, ? extends Map<KeyT, ValueT>> states) {
		this.controlFlowGraph = controlFlowGraph;
		// The given states are read only here; later changes to them do not reach this result.
		for (Entry<ControlFlowNode, ? extends Map<KeyT, ValueT>> nodeEntry : states.entrySet()) {
			for (Entry<KeyT, ValueT> entry : nodeEntry.getValue().entrySet()) {
				// A node whose state map is empty gets no entry in the facts.
				facts.putValue(nodeEntry.getKey(), entry.getKey(), entry.getValue());
			}
		}
	}

	/** Returns the analyzed graph. */
	public ControlFlowGraph getControlFlowGraph() {
		// Returns the graph passed to the constructor.
		return controlFlowGraph;
	}

	/** Returns the facts per node and variable. */
	public TwoDimHashMap<ControlFlowNode, KeyT, ValueT> getFacts() {
		// Returns the map held by this result rather than a copy, so changes made through it are
		// visible here.
		return facts;
	}
}
