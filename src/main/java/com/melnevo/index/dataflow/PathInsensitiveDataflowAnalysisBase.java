package com.melnevo.index.dataflow;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Base class for path-insensitive dataflow analyses, i.e. analyses that do not
 * distinguish different paths. This is used, e.g. in the dead store analysis.
 * For an analysis that is path-sensitive refer to
 * {@link PathSensitiveDataflowAnalysisBase}.
 */
public abstract class PathInsensitiveDataflowAnalysisBase<KeyT, ValueT>
		extends
		DataflowAnalysisBase<Map<KeyT, ValueT>, UnmodifiableMap<KeyT, ValueT>, DataflowAnalysisResult<KeyT, ValueT>> {

	@Override
	protected boolean addToOutState(UnmodifiableMap<KeyT, ValueT> transformationResult, Map<KeyT, ValueT> outputState,
			ControlFlowNode node) {
		// Joining the new result with the current out state makes the out state only grow in the
		// lattice, so the fixpoint iteration terminates once nothing changes.
		UnmodifiableMap<KeyT, ValueT> mergedState = join(Arrays.asList(transformationResult, outputState), node);
		// Returning false when nothing changed tells the caller not to revisit successors; this is
		// what stops the iteration.
		if (mergedState.equals(outputState)) {
			return false;
		}
		// The out state map is updated in place rather than replaced, so the caller's reference to
		// it stays valid.
		outputState.clear();
		outputState.putAll(mergedState);
		return true;
	}

	@Override
	protected boolean isFeasible(UnmodifiableMap<KeyT, ValueT> transformationResult) {
		return true; // always feasible in path-insensitive analyses
	}

	@Override
	protected UnmodifiableMap<KeyT, ValueT> getDefaultInput(ControlFlowGraph cfg, ControlFlowNode node) {
		return CollectionUtils.asUnmodifiable(getDefaultState(cfg, node));
	}

	@Override
	protected DataflowAnalysisResult<KeyT, ValueT> getResult(ControlFlowGraph cfg,
			Map<ControlFlowNode, Map<KeyT, ValueT>> outStates) {
		// For a backward analysis the out states lie at the start of each node in program order,
		// so the in states are computed for the result instead.
		if (getDirection() == EDirection.BACKWARD) {
			return new DataflowAnalysisResult<>(cfg, computeInStates(cfg));
		}
		return new DataflowAnalysisResult<>(cfg, outStates);
	}

	@Override
	protected UnmodifiableMap<KeyT, ValueT> join(List<Map<KeyT, ValueT>> states, ControlFlowNode node) {
		Map<KeyT, ValueT> outState = new HashMap<>();
		for (Map<KeyT, ValueT> inState : states) {
			for (Entry<KeyT, ValueT> entry : inState.entrySet()) {
				KeyT variable = entry.getKey();
				ValueT oldValue = outState.get(variable);
				// A variable missing from one input is treated as bottom, so a key present in any
				// input is kept in the join.
				if (oldValue == null) {
					oldValue = getLattice().getBottom();
				}
				// Example with the dead store lattice: joining DEAD from one successor with LIVE
				// from another yields LIVE.
				ValueT newValue = getLattice().leastUpperBound(oldValue, entry.getValue());
				outState.put(variable, newValue);
			}
		}
		return CollectionUtils.asUnmodifiable(outState);

	}

	/** Returns the {@link ILattice} to be used by this analysis. */
	protected abstract ILattice<ValueT> getLattice();
}
