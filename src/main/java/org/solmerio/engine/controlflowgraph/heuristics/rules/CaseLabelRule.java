package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Rule for a case label of a switch and the statements belonging to it: the children of the label or, if it has
 * none, the following siblings up to the next label (or up to and including a break or return statement). With fall
 * through, control continues with the next label's statements; otherwise it leaves the switch.
 */
public class CaseLabelRule implements IControlFlowRule {

	/** Whether control falls through to the next case. */
	private final boolean fallThrough;

	/** Matches case labels. */
	private final IShallowEntityMatcher caseMatcher;

	/** Matches the default label. */
	private final IShallowEntityMatcher defaultMatcher;

	/** Matches break statements ending a case. */
	private final IShallowEntityMatcher breakMatcher;

	/** Matches return statements ending a case. */
	private final IShallowEntityMatcher returnMatcher;

	/** Text of the token starting a label. */
	private final String labelStart;

	/** Text of the token ending a label. */
	private final String labelEnd;

	/** Constructor. */
	public CaseLabelRule(boolean fallThrough, IShallowEntityMatcher caseMatcher, IShallowEntityMatcher defaultMatcher,
			IShallowEntityMatcher breakMatcher, IShallowEntityMatcher returnMatcher, String labelStart,
			String labelEnd) {
		this.fallThrough = fallThrough;
		this.caseMatcher = caseMatcher;
		this.defaultMatcher = defaultMatcher;
		this.breakMatcher = breakMatcher;
		this.returnMatcher = returnMatcher;
		this.labelStart = labelStart;
		this.labelEnd = labelEnd;
	}

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity label = entities.get(0);
		ControlFlowNode node = context.createNode(getLabelTokens(label), false);
		context.addCaseLabelNode(node, defaultMatcher.matches(label));

		List<ShallowEntity> body = label.getChildren();
		int consumed = 1;
		// A label without children, as in Java, takes its following siblings up to the next label.
		// A break or return is included and ends the case. For [case 1:, a();, break;, b();, case
		// 2:] three entities are consumed, leaving b() to other rules.
		if (body.isEmpty()) {
			while (consumed < entities.size() && !isLabel(entities.get(consumed))) {
				// The counter is incremented before the check so that the terminating break or
				// return becomes part of the body.
				consumed++;
				ShallowEntity last = entities.get(consumed - 1);
				if (breakMatcher.matches(last) || returnMatcher.matches(last)) {
					break;
				}
			}
			body = entities.subList(1, consumed);
		}

		// With an empty body the label node itself is the exit, so control falls through to the
		// next label.
		List<ControlFlowNode> exits = Collections.singletonList(node);
		if (!body.isEmpty()) {
			Result result = creator.transform(body);
			ControlFlowNode.link(node, result.getEntryNode());
			exits = result.getExitNodes();
		}
		// Without fall through every exit leaves the switch as a break, and nothing continues to
		// the next sibling.
		if (!fallThrough) {
			exits.forEach(context::addBreakNode);
			exits = Collections.emptyList();
		}
		return new Result(consumed, node, exits);
	}

	/** Returns whether the entity is a case or default label. */
	private boolean isLabel(ShallowEntity entity) {
		return caseMatcher.matches(entity) || defaultMatcher.matches(entity);
	}

	/** Returns the tokens from the label start to the label end (all own start tokens if these are not found). */
	private List<IToken> getLabelTokens(ShallowEntity label) {
		List<IToken> tokens = label.ownStartTokens();
		int start = -1;
		for (int i = 0; i < tokens.size(); i++) {
			String text = tokens.get(i).getText();
			if (start < 0 && text.equalsIgnoreCase(labelStart)) {
				start = i;
			} else if (start >= 0 && text.equalsIgnoreCase(labelEnd)) {
				return tokens.subList(start, i + 1);
			}
		}
		return tokens;
	}
}
