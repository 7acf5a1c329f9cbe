package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule.Result;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Turns lists of sibling entities into linked control flow nodes: for each entity the first matching rule is applied,
 * and the exits of each part are linked to the entry of the next one.
 */
public class ControlFlowCreator {

	/** The rules with their matchers, tried in order. */
	private final PairList<IShallowEntityMatcher, IControlFlowRule> rules;

	/** The context of the graph being built. */
	private final DataFlowContext context;

	/** Constructor. */
	public ControlFlowCreator(PairList<IShallowEntityMatcher, IControlFlowRule> rules, DataFlowContext context) {
		this.rules = rules;
		this.context = context;
	}

	/**
	 * Transforms the entities in the current scope. An empty list (or one whose entities are all ignored) yields a
	 * single synthetic node that is both entry and exit.
	 */
	public Result transform(List<ShallowEntity> entities) throws SolmeRioException {
		// The entry stays null until a rule yields a node. Exits start empty, so nothing is linked
		// before the first part.
		ControlFlowNode entry = null;
		List<ControlFlowNode> exits = Collections.emptyList();
		int index = 0;
		while (index < entities.size()) {
			List<ShallowEntity> remaining = entities.subList(index, entities.size());
			// The rule sees the rest of the list as a view and may consume several entities at
			// once.
			Result result = findRule(remaining.get(0)).transform(remaining, context, this);
			// A rule consuming nothing would never advance the index, so the loop would never end.
			if (result.getConsumedEntities() <= 0) {
				throw new SolmeRioException("Control flow rule consumed no entity at " + remaining.get(0));
			}
			index += result.getConsumedEntities();
			if (result.getEntryNode() == null) {
				// A rule without an entry node drops its entities. The previous exits stay open
				// and get linked to the next part.
				continue;
			}
			if (entry == null) {
				entry = result.getEntryNode();
			} else {
				for (ControlFlowNode exit : exits) {
					// Every exit of the previous part flows into the entry of this part.
					ControlFlowNode.link(exit, result.getEntryNode());
				}
			}
			exits = result.getExitNodes();
		}
		if (entry == null) {
			entry = context.createSyntheticNode();
			exits = Collections.singletonList(entry);
		}
		// The result counts as having consumed the whole list.
		return new Result(entities.size(), entry, exits);
	}

	/** Returns the rule of the first matcher matching the entity. */
	private IControlFlowRule findRule(ShallowEntity entity) throws SolmeRioException {
		// Matchers are tried in list order and the first match wins, so specific matchers must
		// come before general ones. An entity that no matcher accepts fails the build.
		for (int i = 0; i < rules.size(); i++) {
			if (rules.getFirst(i).matches(entity)) {
				return rules.getSecond(i);
			}
		}
		throw new SolmeRioException("No control flow rule matches " + entity);
	}
}
