package com.melnevo.index.dataflow.deadstore;

import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.ILattice;
import com.melnevo.index.dataflow.PathInsensitiveDataflowAnalysisBase;
import com.melnevo.index.dataflow.TernaryLattice;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Dataflow analysis to detect dead stores through unused variables:
 *
 * <pre>
 * int a = getLength(array); <= 'a' is unused and thereby a dead store
 * int a = getLength(array);
 * return 1; // or some other unrelated code
 * </pre>
 *
 * The analysis starts at the exit node of the CFG and goes node-wise backwards
 * through the program calculating for each variable whether it is alive (i.e. used)
 * at any point after the entry node (@see {@link ELiveness}).
 *
 * Issues found by this analysis are handled by {@link IFalsePositiveFilter}s
 * to reduce false positives.
 */
public class DeadStoreAnalysis
		extends PathInsensitiveDataflowAnalysisBase<String, DeadStoreAnalysis.ELiveness> {

	/** Possible values for liveness of a variable */
	public enum ELiveness {
		/**
		 * The initial value, meaning that this variable has not been assigned since the
		 * end of this block and it is not read yet.
		 */
		UNKNOWN,

		/**
		 * This variable has been assigned since the end of this block but has not been
		 * read.
		 */
		DEAD,

		/** This variable is read at some point after this block. */
		LIVE
	}

	/** The ternary {@link ILattice} used by this analysis. */
	private static final TernaryLattice<ELiveness> LATTICE = new TernaryLattice<>(ELiveness.UNKNOWN, ELiveness.DEAD,
			ELiveness.LIVE);

	@Override
	public EDirection getDirection() {
		return EDirection.BACKWARD;
	}

	@Override
	protected ILattice<ELiveness> getLattice() {
		return LATTICE;
	}

	/**
	 * Returns the default inputState for a given node, which will be used for nodes
	 * without predecessors. All values are initialized to lattice bottom meaning
	 * here ELiveness.UNKNOWN.
	 */
	@Override
	protected Map<String, ELiveness> getDefaultState(ControlFlowGraph cfg, ControlFlowNode node) {
		Map<String, ELiveness> state = new HashMap<>();
		for (String variable : cfg.getDefinedVariables()) {
			state.put(variable, getLattice().getBottom());
		}
		return state;
	}

	@Override
	protected UnmodifiableMap<String, ELiveness> transform(ControlFlowNode block,
			UnmodifiableMap<String, ELiveness> inState) {
		// For this backward analysis the in state describes what happens after the block in
		// program order.
		Map<String, ELiveness> outState = new HashMap<>(inState);
		// Assume nodes neither read nor write, so liveness passes through them unchanged.
		if (block.isAssumeNode()) {
			return CollectionUtils.asUnmodifiable(outState);
		}

		/*
		 * Each variable is initialized with lattice bottom, which is ELiveness.UNKNOWN.
		 * Variables that are still UNKNOWN are set to DEAD before handling any reads
		 * or writes.
		 */
		for (Entry<String, ELiveness> entry : outState.entrySet()) {
			// A variable still UNKNOWN at a real node has no read after this point, so it is
			// marked DEAD. Changing the value of an existing key during iteration does not change
			// the map's structure, so this does not cause a ConcurrentModificationException.
			if (entry.getValue() == ELiveness.UNKNOWN) {
				outState.put(entry.getKey(), ELiveness.DEAD);
			}
		}

		/*
		 * Within a block writes are processed before reads as consequence of the
		 * backward-dataflow analysis. Written variables are marked dead until a read
		 * is found.
		 */
		for (VariableWrite write : block.getReadWriteInfo().getAllWrites()) {
			// Writes are applied before reads, so a variable both read and written in one block,
			// as in "x = x + 1", ends up LIVE.
			outState.put(write.getChangedVariable(), ELiveness.DEAD);
		}

		// If a variable is read, it is marked LIVE.
		for (String readVariable : block.getReadWriteInfo().getReads()) {
			outState.put(readVariable, ELiveness.LIVE);
		}

		return CollectionUtils.asUnmodifiable(outState);
	}

	@Override
	public IDataflowFindingsCreator<DataflowAnalysisResult<String, ELiveness>> createFindingsCreator(
			List<IFalsePositiveFilter> filters) {
		return new DeadStoreAnalysisFindingsCreator(filters);
	}

	@Override
	protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph cfg) throws SolmeRioException {
		Deque<WorkItem> analysisStack = super.initializeAnalysis(cfg);
		// The analysis relies on a synthetic exit node. Such a node is skipped by the findings
		// creator and supplies the default state at the end.
		CCSMAssert.isTrue(cfg.getExitNode().isSynthetic(),
				"The dead store analysis needs a synthetic exit node.");
		return analysisStack;
	}

}
