/*
 * Turns null-pointer analysis results into findings by walking every control flow node depth-first
 * from the graph root and, for each variable dereferenced in a node, reading the nullness fact
 * recorded for that node. NULL and SOMETIMES_NULL are reported directly. MAYBE_NULL is reported
 * only when the same variable is also null-checked nearby, which is found by a forward walk that
 * stops at joins and at writes, or by a backward walk over all predecessors that stops only at
 * writes. All messages come from createMessage, and the filters and group name are handed to the
 * base class.
 */
package com.melnevo.index.dataflow.nullpointer;

import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.FindingsCreatorBase;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.nullpointer.NullPointerLattice.ENullness;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/**
 * Findings creator for the null-pointer-dereference analysis.
 */
public class NullPointerAnalysisFindingsCreator
		extends FindingsCreatorBase<DataflowAnalysisResult<String, ENullness>> {

	/** The group in which findings are added. */
	public static final String FINDINGS_GROUP = "Null pointer dereference";

	/** Constructor. */
	public NullPointerAnalysisFindingsCreator(List<IFalsePositiveFilter> filters) {
		super(filters, FINDINGS_GROUP);
	}

	/** Creates all findings in a control flow statement. */
	private void createFindingsForControlFlowNode(ITokenElement node,
			DataflowAnalysisResult<String, ENullness> result, ControlFlowNode statement) throws SolmeRioException {
		for (String variable : statement.getReadWriteInfo().getDereferences()) {
			ENullness nullness = result.getFacts().getValue(statement, variable);
			if (isInterestingNullness(nullness, variable, statement)) {
				createFinding(node, result.getControlFlowGraph(), statement, variable);
			}
		}
	}

	private boolean isInterestingNullness(ENullness nullness, String variable, ControlFlowNode statement) {
		if (nullness == ENullness.NULL || nullness == ENullness.SOMETIMES_NULL) {
			return true;
		}
		// A plain MAYBE_NULL is reported only when the code also checks the variable for null
		// nearby, as in x.length(); followed by if (x == null) with no write to x in between.
		return nullness == ENullness.MAYBE_NULL && isNullChecked(variable, statement);
	}

	private boolean isNullChecked(String variable, ControlFlowNode statement) {
		return isNullCheckedForward(variable, statement) || isNullCheckedBackwards(variable, statement);
	}

	private boolean isNullCheckedForward(String variable, ControlFlowNode statement) {
		Set<ControlFlowNode> seen = new HashSet<>();
		Stack<ControlFlowNode> workList = new Stack<>();
		// The start node is visited first, so a condition in the dereferencing node itself counts
		// as a check.
		workList.add(statement);
		while (!workList.isEmpty()) {
			ControlFlowNode node = workList.pop();
			if (seen.contains(node)) {
				continue;
			}
			seen.add(node);
			// Writes are tested before the condition, so a node that both writes and null-checks
			// the variable ends the walk with false.
			if (hasWriteForVariable(node, variable)) {
				// variable was overwritten, abort. if this is also a null-check this is handled in the else branch.
				return false;
			}
			// The start node passes through this test as well, so a dereference in a node with two
			// or more predecessors never gets a forward check.
			if (node.getPredecessors().size() > 1) {
				// we have a join point, abort, since even if one path checks null this is null safe
				return false;
			}
			if (isNullCheckedIn(node, variable)) {
				return true;
			}
			// All successors of a branch are pushed; the first popped path that reaches a check
			// returns true, while a path that reaches a join or a write ends the whole walk with
			// false.
			workList.addAll(node.getSuccessors());
		}

		return false;
	}

	private boolean hasWriteForVariable(ControlFlowNode node, String variable) {
		for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
			if (write.getChangedVariable().equals(variable)) {
				return true;
			}
		}
		return false;
	}

	private boolean isNullCheckedIn(ControlFlowNode node, String variable) {
		Condition condition = node.getCondition();
		// A node without a condition never counts as a check.
		return condition != null && condition.getNullCheckedVariables().contains(variable);
	}

	private boolean isNullCheckedBackwards(String variable, ControlFlowNode statement) {
		Set<ControlFlowNode> seen = new HashSet<>();
		Stack<ControlFlowNode> workList = new Stack<>();
		// Starts at the predecessors, so the dereferencing node's own condition is seen only by
		// the forward walk. Unlike the forward walk, joins do not stop this walk, so a check on
		// any one incoming path is enough.
		workList.addAll(statement.getPredecessors());
		while (!workList.isEmpty()) {
			ControlFlowNode node = workList.pop();
			// The seen set keeps loops in the graph from being walked forever.
			if (seen.contains(node)) {
				continue;
			}
			seen.add(node);
			if (hasWriteForVariable(node, variable)) {
				// variable was overwritten, abort. if this is also a null-check this is handled in the else-branch.
				return false;
			}
			if (isNullCheckedIn(node, variable)) {
				return true;
			}
			workList.addAll(node.getPredecessors());
		}

		return false;
	}

	@Override
	protected void createFindingsInGroup(ITokenElement node, DataflowAnalysisResult<String, ENullness> result,
			FindingGroup group) throws SolmeRioException {
		// Only nodes the walker reaches from the root are examined, so a node not reachable from
		// it produces no findings.
		List<ControlFlowNode> blocks = VisitorUtils.listAllDepthFirst(result.getControlFlowGraph().getRoot(),
				ControlFlowNode.WALKER);
		for (ControlFlowNode block : blocks) {
			createFindingsForControlFlowNode(node, result, block);
		}
	}

	@Override
	protected String getMessage(String name, ControlFlowNode node, ELanguage language) {
		// The node and the language are ignored, so every finding of this analysis has the same
		// wording apart from the variable name.
		return createMessage(name);
	}

	/** Creates the message for a specific variable. */
	public static String createMessage(String dereferencedVariable) {
		return "The variable '" + dereferencedVariable + "' may contain a null value at this point and is dereferenced";
	}

}
