package com.melnevo.index.dataflow;

import java.util.Map;
import java.util.Objects;

import com.melnevo.index.dataflow.PathFeasibilityLattice.EFeasibility;

/**
 * Path-sensitive analyses are based on a set of states instead of a single state
 * (as in path-insensitive analyses). Each element of the set is a possible state
 * that the program variables can have at a certain point of the program.
 */
public class PathSensitiveAnalysisState<ValueT> {
	/**
	 * Contains the values that each variable has in this state.
	 *
	 * Note that this does not necessarily contain values for all variables that
	 * are contained in the program, but only values for variables that have
	 * already been assigned in this state. All other variables are assumed to
	 * have the bottom value.
	 */
	public final Map<String, ValueT> valueState;

	/**
	 * Contains a feasibility value for each variable in this state.
	 *
	 * In contrast to {@link #valueState}, this map must always provide a value
	 * for all variables contained in the program. This map is used to detect
	 * infeasible executions. A path with an infeasible value is terminated
	 * immediately. See {@link PathFeasibilityLattice} for more details.
	 */
	public final Map<String, EFeasibility> feasibilityState;

	/**
	 * Both maps are stored as given, without copying.
	 */
	public PathSensitiveAnalysisState(Map<String, ValueT> valueState, Map<String, EFeasibility> feasibilityState) {
		this.valueState = valueState;
		this.feasibilityState = feasibilityState;
	}

	@Override
	public String toString() {
		return "State [valueState=" + valueState + ", feasibilityState=" + feasibilityState + "]";
	}

	@Override
	public int hashCode() {
		// Only valueState is hashed, which keeps hashCode consistent with equals.
		return Objects.hash(valueState);
	}

	/**
	 * Only the {@link #valueState} is used for comparison. The
	 * {@link #feasibilityState} is not considered.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		@SuppressWarnings("unchecked")
		PathSensitiveAnalysisState<ValueT> other = (PathSensitiveAnalysisState<ValueT>) obj;
		// Two states that differ only in feasibility count as equal, so a set of states keeps just
		// one of them.
		if (!Objects.equals(valueState, other.valueState)) {
			return false;
		}
		return true;
	}

}
