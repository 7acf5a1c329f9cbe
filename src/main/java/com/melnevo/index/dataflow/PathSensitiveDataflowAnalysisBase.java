/*
 * Runs path-sensitive dataflow by keeping, for each node, a set of separate states instead of one
 * merged map. Each state pairs variable values with per-variable null feasibility. transform
 * copies the feasibility map, updates it from the block's writes, and leaves the value map to the
 * subclass through transformValues. addToOutState drops any state that holds INFEASIBLE_VALUE, so
 * that path goes no further. join unions the sets, and getResult folds each node's set into one
 * map of least upper bounds per defined variable.
 */
package com.melnevo.index.dataflow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

import com.melnevo.index.dataflow.PathFeasibilityLattice.EFeasibility;

/**
 * Base class for path-sensitive dataflow analyses. For a path-insensitive
 * analysis refer to {@link PathInsensitiveDataflowAnalysisBase}.
 */
public abstract class PathSensitiveDataflowAnalysisBase<ValueT> extends
		DataflowAnalysisBase<Set<PathSensitiveAnalysisState<ValueT>>, PathSensitiveAnalysisState<ValueT>, DataflowAnalysisResult<String, ValueT>> {

	@Override
	protected Set<PathSensitiveAnalysisState<ValueT>> getDefaultState(ControlFlowGraph cfg, ControlFlowNode node) {
		return new HashSet<>();
	}

	@Override
	protected boolean addToOutState(PathSensitiveAnalysisState<ValueT> transformationResult,
			Set<PathSensitiveAnalysisState<ValueT>> outputState, ControlFlowNode node) {
		// Infeasible states are never stored, and short-circuiting skips the add for them; the
		// result is true only when the set gained a state not already equal to one in it.
		return isFeasible(transformationResult) && outputState.add(transformationResult);
	}

	/**
	 * Returns the default inputState for a given node, which will be used for
	 * nodes without predecessors. All values are initialized to lattice bottom and
	 * all feasibility values are initialized to UNKNOWN.
	 */
	@Override
	protected PathSensitiveAnalysisState<ValueT> getDefaultInput(ControlFlowGraph cfg, ControlFlowNode node) {
		// Every defined variable gets an entry in both maps, so feasibilityState covers all
		// program variables from the start.
		Map<String, ValueT> valueState = new HashMap<>();
		Map<String, EFeasibility> feasibilityState = new HashMap<>();
		for (String variable : cfg.getDefinedVariables()) {
			valueState.put(variable, getLattice().getBottom());
			feasibilityState.put(variable, EFeasibility.UNKNOWN);
		}
		return new PathSensitiveAnalysisState<>(valueState, feasibilityState);
	}

	@Override
	protected boolean isFeasible(PathSensitiveAnalysisState<ValueT> transformationResult) {
		// One variable holding INFEASIBLE_VALUE makes the whole state infeasible.
		return !transformationResult.feasibilityState.values().contains(EFeasibility.INFEASIBLE_VALUE);
	}

	@Override
	protected Set<PathSensitiveAnalysisState<ValueT>> join(List<Set<PathSensitiveAnalysisState<ValueT>>> states,
			ControlFlowNode node) {
		// States are not merged here, so each distinct path state stays separate until getResult.
		return CollectionUtils.unionSetAll(states);
	}

	@Override
	protected PathSensitiveAnalysisState<ValueT> transform(ControlFlowNode block,
			PathSensitiveAnalysisState<ValueT> input) {
		// A copy keeps the input's feasibility map unchanged; writes apply in getAllWrites order,
		// so a later VARIABLE write sees feasibility set by an earlier write in the same block.
		Map<String, EFeasibility> newFeasibilityState = new HashMap<>(input.feasibilityState);
		for (VariableWrite assignment : block.getReadWriteInfo().getAllWrites()) {
			processAssignment(assignment, newFeasibilityState, block.isAssumeNode());
		}
		Map<String, ValueT> values = transformValues(block, input);
		return new PathSensitiveAnalysisState<>(values, newFeasibilityState);
	}

	/**
	 * Given a block and a PathSensitiveAnalysisState input, computes and returns
	 * the new value state as a map of all values. The feasibility state is
	 * computed automatically.
	 */
	protected abstract Map<String, ValueT> transformValues(ControlFlowNode block,
			PathSensitiveAnalysisState<ValueT> input);

	private static void processAssignment(VariableWrite assignment, Map<String, EFeasibility> newState,
			boolean isAssume) throws AssertionError {
		EFeasibility newValue;
		// For example, x = null gives NULL, and x = y copies y's current feasibility, or UNKNOWN
		// if y has no entry.
		switch (assignment.getType()) {
		case NULL:
			newValue = EFeasibility.NULL;
			break;
		case EMPTY:
		case VALUE:
			newValue = EFeasibility.NON_NULL;
			break;
		case OTHER:
			newValue = EFeasibility.UNKNOWN;
			break;
		case VARIABLE:
			newValue = newState.getOrDefault(assignment.getValueVariable(), EFeasibility.UNKNOWN);
			break;
		default:
			CCSMAssert.fail("Unhandled assignment type: " + assignment.getType());
			// Returning here leaves the changed variable's entry untouched if execution continues
			// past the failed assertion.
			return;
		}
		// In assume nodes, the new feasibility is joined with the variable's previous value
		// instead of replacing it, with UNKNOWN when there was none.
		if (isAssume) {
			EFeasibility oldValue = newState.getOrDefault(assignment.getChangedVariable(), EFeasibility.UNKNOWN);
			newValue = PathFeasibilityLattice.INSTANCE.leastUpperBound(newValue, oldValue);
		}
		newState.put(assignment.getChangedVariable(), newValue);
	}

	@Override
	protected DataflowAnalysisResult<String, ValueT> getResult(ControlFlowGraph cfg,
			Map<ControlFlowNode, Set<PathSensitiveAnalysisState<ValueT>>> outStates) {
		// Forward analyses report in-states computed from the graph, while backward analyses
		// report the given out-states as they are.
		Map<ControlFlowNode, Set<PathSensitiveAnalysisState<ValueT>>> states = outStates;
		if (getDirection() == EDirection.FORWARD) {
			states = computeInStates(cfg);
		}
		Map<ControlFlowNode, Map<String, ValueT>> results = new HashMap<>();
		for (Entry<ControlFlowNode, Set<PathSensitiveAnalysisState<ValueT>>> entry : states.entrySet()) {
			UnmodifiableMap<String, ValueT> mergedState = merge(entry.getValue(), cfg);
			results.put(entry.getKey(), mergedState);
		}
		return new DataflowAnalysisResult<>(cfg, results);
	}

	/**
	 * Merges the given set of states via the least upper bound of every variable
	 * into a single map of variable values.
	 */
	private UnmodifiableMap<String, ValueT> merge(Set<PathSensitiveAnalysisState<ValueT>> states,
			ControlFlowGraph cfg) {
		// Every defined variable gets an entry: it starts at bottom and stays bottom when the set
		// is empty or no state holds a value for it.
		Map<String, ValueT> mergedState = new HashMap<>();
		for (String variable : cfg.getDefinedVariables()) {
			ValueT value = getLattice().getBottom();
			for (PathSensitiveAnalysisState<ValueT> state : states) {
				ValueT valueToMerge = state.valueState.get(variable);
				// States with no entry for the variable are skipped, which counts them as bottom.
				if (valueToMerge != null) {
					value = getLattice().leastUpperBound(value, valueToMerge);
				}
			}
			mergedState.put(variable, value);
		}
		return CollectionUtils.asUnmodifiable(mergedState);
	}

	/** Returns the {@link ILattice} to be used by this analysis. */
	protected abstract ILattice<ValueT> getLattice();
}
