/*
 * Tracks for each variable whether it is null, non-null or possibly null by pushing facts forward
 * through control flow nodes. transformValues copies the incoming state of a node and applies each
 * write of that node in turn, mapping the kind of the assigned value to a nullness. The lattice
 * instance supplied to the base class combines values, and findings are produced by
 * NullPointerAnalysisFindingsCreator with the given false-positive filters.
 */
package com.melnevo.index.dataflow.nullpointer;

import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.ILattice;
import com.melnevo.index.dataflow.PathSensitiveAnalysisState;
import com.melnevo.index.dataflow.PathSensitiveDataflowAnalysisBase;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.nullpointer.NullPointerLattice.ENullness;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Forward, path-sensitive dataflow analysis that tracks the nullness of variables.
 */
public class NullPointerAnalysis extends PathSensitiveDataflowAnalysisBase<ENullness> {
	@Override
	public EDirection getDirection() {
		return EDirection.FORWARD;
	}

	@Override
	protected Map<String, ENullness> transformValues(ControlFlowNode block,
			PathSensitiveAnalysisState<ENullness> state) {
		// Works on a copy, so the writes below never modify the incoming state map.
		Map<String, ENullness> newState = new HashMap<>(state.valueState);
		// Writes are applied in the order getAllWrites yields them, so for x = null; y = x; in one
		// node, y takes NULL from the already updated map.
		for (VariableWrite assignment : block.getReadWriteInfo().getAllWrites()) {
			processAssignment(newState, assignment);
		}
		return newState;
	}

	private static void processAssignment(Map<String, ENullness> newState, VariableWrite assignment)
			throws AssertionError {
		ENullness newNullness;
		switch (assignment.getType()) {
		case EMPTY:
		// EMPTY is treated as non-null, the same as VALUE.
		case VALUE:
			newNullness = ENullness.NON_NULL;
			break;
		case NULL:
			newNullness = ENullness.NULL;
			break;
		case OTHER:
			newNullness = ENullness.MAYBE_NULL;
			break;
		case VARIABLE:
			// Copies the current nullness of the source variable; if the source has no entry, get
			// returns null and that null is stored for the target.
			newNullness = newState.get(assignment.getValueVariable());
			break;
		default:
			// If the assertion does not throw, the map stays unchanged for this write.
			CCSMAssert.fail("Unhandled assignment type " + assignment.getType());
			return;
		}
		// A later write to the same variable in this node replaces this entry.
		newState.put(assignment.getChangedVariable(), newNullness);
	}

	@Override
	protected ILattice<ENullness> getLattice() {
		return NullPointerLattice.INSTANCE;
	}

	@Override
	public IDataflowFindingsCreator<DataflowAnalysisResult<String, ENullness>> createFindingsCreator(
			List<IFalsePositiveFilter> filters) {
		return new NullPointerAnalysisFindingsCreator(filters);
	}

}
