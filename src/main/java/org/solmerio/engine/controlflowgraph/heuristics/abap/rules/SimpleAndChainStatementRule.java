package org.solmerio.engine.controlflowgraph.heuristics.abap.rules;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;

/**
 * Rule for simple ABAP statements. A chain statement ({@code DATA: a TYPE i, b TYPE c.}) stands for several
 * statements sharing the part before the colon; each becomes a node of its own, executed one after the other.
 */
public class SimpleAndChainStatementRule implements IControlFlowRule {

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator) {
		List<IToken> tokens = entities.get(0).includedTokens();
		// Only a colon outside parentheses starts a chain.
		int colon = indexOf(tokens, ETokenType.COLON, 0);
		if (colon < 0) {
			ControlFlowNode node = context.createNode(tokens, false);
			return new Result(1, node, Collections.singletonList(node));
		}

		ControlFlowNode entry = null;
		ControlFlowNode previous = null;
		// Each comma-separated part gets the tokens before the colon prepended, and the colon and
		// commas are dropped. For DATA: a TYPE i, b TYPE c the nodes hold DATA a TYPE i and DATA b
		// TYPE c.
		int start = colon + 1;
		while (start < tokens.size()) {
			int end = indexOf(tokens, ETokenType.COMMA, start);
			if (end < 0) {
				end = tokens.size();
			}
			List<IToken> statement = new ArrayList<>(tokens.subList(0, colon));
			statement.addAll(tokens.subList(start, end));
			ControlFlowNode node = context.createNode(statement, false);
			if (previous == null) {
				entry = node;
			} else {
				ControlFlowNode.link(previous, node);
			}
			previous = node;
			// The comma is skipped; a trailing comma ends the loop without adding an empty part.
			start = end + 1;
		}
		// If the colon is the last token there are no parts, so one node with all tokens keeps a
		// non-null entry.
		if (entry == null) {
			entry = context.createNode(tokens, false);
			previous = entry;
		}
		return new Result(1, entry, Collections.singletonList(previous));
	}

	/** Returns the index of the first token of the type at or after the start index outside parentheses, or -1. */
	private static int indexOf(List<IToken> tokens, ETokenType type, int start) {
		// Commas and colons inside parentheses, such as argument lists, do not split the
		// statement.
		int depth = 0;
		for (int i = start; i < tokens.size(); i++) {
			ETokenType current = tokens.get(i).getType();
			if (current == ETokenType.LPAREN) {
				depth++;
			} else if (current == ETokenType.RPAREN) {
				depth--;
			} else if (current == type && depth == 0) {
				return i;
			}
		}
		return -1;
	}
}
