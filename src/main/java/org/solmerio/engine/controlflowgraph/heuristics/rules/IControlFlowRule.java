package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * A rule that turns the first entities of a list of sibling entities into control flow nodes and edges.
 */
public interface IControlFlowRule {

	/**
	 * Transforms the entities starting at the first one of the list (the one the rule was matched on). Following
	 * siblings may be consumed as well (e.g. else branches); their number is given in the result.
	 */
	Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException;

	/**
	 * The outcome of a rule: how many entities were consumed, the node where control enters and the nodes from which
	 * control continues with the next statement. An entry node of null means that no node was created (the entities
	 * are ignored for the control flow).
	 */
	public static class Result {

		/** Number of consumed entities. */
		private final int consumedEntities;

		/** The entry node (may be null). */
		private final ControlFlowNode entryNode;

		/** The exit nodes. */
		private final List<ControlFlowNode> exitNodes;

		/** Constructor. */
		public Result(int consumedEntities, ControlFlowNode entryNode, List<ControlFlowNode> exitNodes) {
			this.consumedEntities = consumedEntities;
			this.entryNode = entryNode;
			// The exits are copied, so immutable lists such as Collections.emptyList() may be
			// passed. getExitNodes returns this copy itself, so callers' changes affect the
			// result.
			this.exitNodes = new ArrayList<>(exitNodes);
		}

		/** Returns the number of consumed entities. */
		public int getConsumedEntities() {
			return consumedEntities;
		}

		/** Returns the entry node (null if nothing was created). */
		public ControlFlowNode getEntryNode() {
			return entryNode;
		}

		/** Returns the exit nodes. */
		public List<ControlFlowNode> getExitNodes() {
			return exitNodes;
		}
	}
}
