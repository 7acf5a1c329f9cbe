package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;

/**
 * The state shared by the rules while one control flow graph is built: node creation, the nodes leaving the
 * executable (returns) and the jump targets of the enclosing loops and switches.
 */
public class DataFlowContext {

	/** The heuristic doing the def-use analysis. */
	private final DataflowHeuristicBase defUseHeuristic;

	/** Id of the next node. */
	private int nextId = 0;

	/** Nodes that leave the executable (returns, jumps outside any loop). */
	private final List<ControlFlowNode> returnNodes = new ArrayList<>();

	/** The enclosing loops and switches, innermost first. */
	private final Deque<JumpScope> jumpScopes = new ArrayDeque<>();

	/** Constructor. */
	public DataFlowContext(DataflowHeuristicBase defUseHeuristic) {
		this.defUseHeuristic = defUseHeuristic;
	}

	/** Returns the heuristic that does the def-use analysis and keeps the variable scopes. */
	public DataflowHeuristicBase getDefUseHeuristic() {
		return defUseHeuristic;
	}

	/** Creates a node for the given tokens; conditional nodes get a {@link Condition}. */
	public ControlFlowNode createNode(List<IToken> tokens, boolean conditional) {
		VariableReadWriteInfo info = defUseHeuristic.getReadWriteInfo(tokens);
		// Ids count up per context in order of creation, so they are unique within one graph.
		return new ControlFlowNode(nextId++, tokens, info, conditional ? new Condition(tokens) : null, false);
	}

	/** Creates a synthetic node without tokens. */
	public ControlFlowNode createSyntheticNode() {
		return new ControlFlowNode(nextId++, Collections.emptyList(), new VariableReadWriteInfo(), null, false);
	}

	/**
	 * Starts a branch of a conditional node. If the condition tells something about the nullness of a variable, an
	 * assume node is linked to the conditional node and returned; otherwise the conditional node itself is returned.
	 * The yes branch must be started before the no branch.
	 */
	public ControlFlowNode startBranch(ControlFlowNode conditionalNode, boolean conditionHolds) {
		List<VariableWrite> writes = conditionalNode.getCondition().getAssumedWrites(conditionHolds);
		if (writes.isEmpty()) {
			// With no nullness fact, the branch starts directly at the conditional node, and the
			// caller's own link decides the successor order.
			return conditionalNode;
		}
		VariableReadWriteInfo info = new VariableReadWriteInfo();
		// The writes are stored as assignments, so they count as writes of the variable but not as
		// declarations.
		info.getAssignments().addAll(writes);
		ControlFlowNode assumeNode = new ControlFlowNode(nextId++, Collections.emptyList(), info, null, true);
		// link appends, so starting the yes branch first makes its assume node the first
		// successor.
		ControlFlowNode.link(conditionalNode, assumeNode);
		return assumeNode;
	}

	/** Returns the nodes leaving the executable (e.g. return statements). */
	public List<ControlFlowNode> getReturnNodes() {
		return returnNodes;
	}

	/** Returns the given exit nodes together with the return nodes. */
	public List<ControlFlowNode> getLeavingNodes(List<ControlFlowNode> exitNodes) {
		List<ControlFlowNode> nodes = new ArrayList<>(exitNodes);
		// Exit nodes come first, then the return nodes, and a new list is returned each time.
		nodes.addAll(returnNodes);
		return nodes;
	}

	/** Opens the jump scope of a loop (loop = true) or a switch. */
	public void openJumpScope(boolean loop) {
		// Every open must be matched by a close. Closing with no scope open throws
		// NoSuchElementException.
		jumpScopes.push(new JumpScope(loop));
	}

	/** Closes and returns the innermost jump scope. */
	public JumpScope closeJumpScope() {
		return jumpScopes.pop();
	}

	/** Registers a break node with the innermost loop or switch; outside of any, it leaves the executable. */
	public void addBreakNode(ControlFlowNode node) {
		// A break outside any loop or switch is treated as leaving the executable.
		if (jumpScopes.isEmpty()) {
			returnNodes.add(node);
		} else {
			// The break goes to the innermost scope, whether loop or switch.
			jumpScopes.peek().breakNodes.add(node);
		}
	}

	/** Registers a continue node with the innermost loop; outside of any, it leaves the executable. */
	public void addContinueNode(ControlFlowNode node) {
		// The deque iterates from the most recently opened scope, so switches are passed over
		// until the innermost loop.
		for (JumpScope scope : jumpScopes) {
			if (scope.loop) {
				scope.continueNodes.add(node);
				return;
			}
		}
		returnNodes.add(node);
	}

	/** Registers a case label node with the innermost switch. */
	public void addCaseLabelNode(ControlFlowNode node, boolean defaultLabel) {
		// Loops are passed over until the innermost switch. With no switch open, the label is not
		// registered at all.
		for (JumpScope scope : jumpScopes) {
			if (!scope.loop) {
				scope.caseLabelNodes.add(node);
				// Once a default label has been seen, the flag stays set.
				scope.hasDefaultLabel |= defaultLabel;
				return;
			}
		}
	}

	/** The jump targets collected for one loop or switch. */
	public static class JumpScope {

		/** Whether this is a loop (else a switch). */
		private final boolean loop;

		/** Nodes that jump behind the loop or switch. */
		private final List<ControlFlowNode> breakNodes = new ArrayList<>();

		/** Nodes that jump to the loop head. */
		private final List<ControlFlowNode> continueNodes = new ArrayList<>();

		/** The case label nodes of a switch. */
		private final List<ControlFlowNode> caseLabelNodes = new ArrayList<>();

		/** Whether the switch has a default label. */
		private boolean hasDefaultLabel;

		/** Constructor. */
		private JumpScope(boolean loop) {
			// Only DataFlowContext creates scopes, through openJumpScope.
			this.loop = loop;
		}

		/** Returns the nodes that jump behind the loop or switch. */
		public List<ControlFlowNode> getBreakNodes() {
			return breakNodes;
		}

		/** Returns the nodes that jump to the loop head. */
		public List<ControlFlowNode> getContinueNodes() {
			return continueNodes;
		}

		/** Returns the case label nodes. */
		public List<ControlFlowNode> getCaseLabelNodes() {
			return caseLabelNodes;
		}

		/** Returns whether the switch has a default label. */
		public boolean hasDefaultLabel() {
			return hasDefaultLabel;
		}
	}
}
