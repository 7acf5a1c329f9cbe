package org.solmerio.engine.controlflowgraph;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A node of a {@link ControlFlowGraph}: the tokens of one statement (or statement head) with the variables it reads
 * and writes. Synthetic nodes have no tokens (e.g. the exit node); assume nodes carry a fact that holds on a branch.
 * For a conditional node the first successor is the branch taken if the condition holds, the second one the branch
 * taken otherwise.
 */
public class ControlFlowNode {

	/** Returns the successors of a node, for walking the graph with the visitor utilities. */
	public static final Function<ControlFlowNode, List<ControlFlowNode>> WALKER = ControlFlowNode::getSuccessors;

	/** Id of the node, unique within its graph. */
	private final int id;

	/** The tokens of the node. */
	private final List<IToken> tokens;

	/** The variables read and written. */
	private final VariableReadWriteInfo readWriteInfo;

	/** The condition of a branching node, null for other nodes. */
	private final Condition condition;

	/** Whether this node only states an assumption holding on a branch. */
	private final boolean assumeNode;

	/** Whether one of the outgoing edges returns to the head of a loop. */
	private boolean loopReturnEdge;

	/** The successors; for conditional nodes the yes branch comes first. */
	private final List<ControlFlowNode> successors = new ArrayList<>();

	/** The predecessors. */
	private final List<ControlFlowNode> predecessors = new ArrayList<>();

	/** Creates a synthetic node without tokens. */
	public ControlFlowNode() {
		// Id -1 marks a node not numbered by a context, and the empty token list makes it
		// synthetic.
		this(-1, Collections.emptyList(), new VariableReadWriteInfo(), null, false);
	}

	/** Constructor. */
	public ControlFlowNode(int id, List<IToken> tokens, VariableReadWriteInfo readWriteInfo, Condition condition,
			boolean assumeNode) {
		this.id = id;
		this.tokens = tokens;
		this.readWriteInfo = readWriteInfo;
		this.condition = condition;
		this.assumeNode = assumeNode;
	}

	/** Adds an edge from one node to another (no duplicate edges). */
	public static void link(ControlFlowNode from, ControlFlowNode to) {
		// The edge and the predecessor entry are added together, so neither list holds duplicates.
		// The order of calls fixes successor order: the first link from a conditional node is its
		// yes branch.
		if (!from.successors.contains(to)) {
			from.successors.add(to);
			to.predecessors.add(from);
		}
	}

	/** Adds an edge that returns from the end of a loop body to the loop head. */
	public static void linkLoopReturn(ControlFlowNode from, ControlFlowNode to) {
		// If the edge already exists it is not added again, but the flag is still set.
		link(from, to);
		// The flag belongs to the node, not to one edge; it says that some outgoing edge returns
		// to a loop head.
		from.loopReturnEdge = true;
	}

	/** Returns the id. */
	public int getId() {
		return id;
	}

	/** Returns the tokens (empty for synthetic nodes). */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the variables read and written in this node. */
	public VariableReadWriteInfo getReadWriteInfo() {
		return readWriteInfo;
	}

	/** Returns the condition of a branching node or null. */
	public Condition getCondition() {
		return condition;
	}

	/** Returns whether this node branches on a condition. */
	public boolean isConditional() {
		return condition != null;
	}

	/** Returns whether this is an assume node. */
	public boolean isAssumeNode() {
		return assumeNode;
	}

	/**
	 * Returns whether this node has no tokens (e.g. entry, exit, join or assume nodes); no findings are reported at
	 * synthetic nodes.
	 */
	public boolean isSynthetic() {
		// Assume nodes have no tokens either, so they also count as synthetic.
		return tokens.isEmpty();
	}

	/** Returns whether an outgoing edge of this node returns to a loop head. */
	public boolean continuesWithLoopReturnEdge() {
		return loopReturnEdge;
	}

	/** Returns the successors. */
	public List<ControlFlowNode> getSuccessors() {
		// This is the live list that WALKER uses for traversal, so changing it changes the graph.
		return successors;
	}

	/** Returns the predecessors. */
	public List<ControlFlowNode> getPredecessors() {
		return predecessors;
	}

	/** Returns the branch taken if the condition does not hold (the second successor) or null. */
	public ControlFlowNode getNoBranch() {
		// A node with one successor has no no branch. With two successors, index 1 is the branch
		// taken when the condition fails.
		if (successors.size() < 2) {
			return null;
		}
		return successors.get(1);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Assume nodes are synthetic too, but they print their assumed writes instead, e.g. "7:
		// assume [x := NULL]".
		if (isSynthetic() && !assumeNode) {
			return id + ": <synthetic>";
		}
		String text = tokens.stream().map(IToken::getText).collect(Collectors.joining(" "));
		// Double quotes in the token text are printed as single quotes.
		return id + ": " + (assumeNode ? "assume " + readWriteInfo.getAllWrites() : text.replace("\"", "'"));
	}
}
