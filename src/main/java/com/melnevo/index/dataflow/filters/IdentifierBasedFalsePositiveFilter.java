package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

import org.solmerio.lib.commons.visitor.VisitorUtils;

/**
 * Filters findings on variables that are passed to one of the configured
 * identifiers (e.g. assertion methods like {@code checkNotNull(x)}) somewhere
 * in the method.
 */
public class IdentifierBasedFalsePositiveFilter implements IFalsePositiveFilter {

	/** The configured identifiers. */
	private final List<String> identifiers;

	/** Constructor. */
	public IdentifierBasedFalsePositiveFilter(List<String> identifiers) {
		this.identifiers = identifiers;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement node, List<ShallowEntity> fileEntities, ControlFlowGraph cfg,
			ControlFlowNode statement, String variable) {
		// Searches the whole method, not only the reported statement.
		for (ControlFlowNode cfgNode : VisitorUtils.listAllDepthFirst(cfg.getRoot(), ControlFlowNode.WALKER)) {
			List<IToken> tokens = cfgNode.getTokens();
			for (int i = 0; i < tokens.size(); i++) {
				// Identifiers are matched by exact token text; the argument scan starts at the
				// token after the identifier.
				if (identifiers.contains(tokens.get(i).getText()) && containsVariableInCall(tokens, i + 1, variable)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Returns whether the variable occurs in the parenthesized arguments starting at the index. */
	private static boolean containsVariableInCall(List<IToken> tokens, int start, String variable) {
		// Tracks parenthesis nesting, so nested arguments count, e.g. checkNotNull(foo(x)) finds x
		// at depth 2.
		int depth = 0;
		for (int i = start; i < tokens.size(); i++) {
			String text = tokens.get(i).getText();
			if (text.equals("(")) {
				depth++;
			} else if (text.equals(")") && --depth <= 0) {
				return false;
			} else if (depth == 0) {
				return false;
			} else if (text.equals(variable)) {
				return true;
			}
		}
		// Token list ended inside unbalanced parentheses.
		return false;
	}
}
