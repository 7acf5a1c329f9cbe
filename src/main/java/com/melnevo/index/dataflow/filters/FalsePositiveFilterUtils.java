package com.melnevo.index.dataflow.filters;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/** Utility methods for writing {@link IFalsePositiveFilter}s. */
public class FalsePositiveFilterUtils {

	/** Checks whether a variable is a method parameter. */
	public static boolean isMethodParameter(String variable, ControlFlowGraph cfg) {
		// Parameters are modeled as writes in the root node, so a write there to the variable
		// identifies a parameter.
		ControlFlowNode parameterControlFlowNode = cfg.getRoot();
		for (VariableWrite write : parameterControlFlowNode.getReadWriteInfo().getAllWrites()) {
			if (write.getChangedVariable().equals(variable)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether there are more than one definitions for a variable. This
	 * can be used to exclude trivial definitions.
	 */
	public static boolean hasMoreThanOneVersion(ControlFlowNode statement, String variable) {
		// Walks every node reachable from the statement; the statement's own writes are skipped so
		// only a later definition counts.
		for (ControlFlowNode node : VisitorUtils.listAllDepthFirst(statement,
				ControlFlowNode.WALKER)) {
			if (node == statement) {
				continue;
			}
			for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
				if (write.getChangedVariable().equals(variable)) {
					return true;
				}
			}
		}
		return false;
	}
}
