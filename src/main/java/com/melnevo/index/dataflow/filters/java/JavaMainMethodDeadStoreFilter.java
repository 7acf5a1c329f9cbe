package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.MainMethodDeadStoreFilterBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Java implementation of {@link MainMethodDeadStoreFilterBase}.
 */
public class JavaMainMethodDeadStoreFilter extends MainMethodDeadStoreFilterBase {

	/**
	 * Matches "public static" or "static public", then "void name(" and a single parameter written
	 * as "T[] n" or "T n[]"; group 0 is the type name and group 1 the parameter name.
	 */
	private static final TokenPattern MAIN_METHOD_SIGNATURE_PATTERN = // @formatter:off
			new TokenPattern()
				.alternative(
					new TokenPattern()
						.sequence(ETokenType.PUBLIC, ETokenType.STATIC),
					new TokenPattern()
						.sequence(ETokenType.STATIC, ETokenType.PUBLIC))
				.sequence(ETokenType.VOID, ETokenType.IDENTIFIER, ETokenType.LPAREN)
				// String[] args or String args[]
				// String is always identifier, not keyword
				.alternative(
					new TokenPattern()
						.sequence(ETokenType.IDENTIFIER).group(0)
						.sequence(ETokenType.LBRACK, ETokenType.RBRACK)
						.sequence(ETokenType.IDENTIFIER).group(1),
					new TokenPattern()
						.sequence(ETokenType.IDENTIFIER).group(0)
						.sequence(ETokenType.IDENTIFIER).group(1)
						.sequence(ETokenType.LBRACK, ETokenType.RBRACK))
				.sequence(ETokenType.RPAREN);
			// @formatter:on

	@Override
	protected boolean isMainMethodArgumentsParameter(String variable, ControlFlowGraph controlFlowGraph) {
		// Only methods literally named main qualify; any other name returns false before the
		// signature is inspected.
		if (!controlFlowGraph.getMethodName().equals("main")) {
			return false;
		}

		// main methods must always be outside of a damaged region otherwise, shallowentities of CFG will be empty and
		// getLast will throw an exception
		ShallowEntity methodEntity = CollectionUtils.getLast(controlFlowGraph.getEntities());
		// Only the first match in the start tokens of the last entity is considered, so the
		// parameter must be the sole one directly inside the parentheses.
		TokenPatternMatch match = MAIN_METHOD_SIGNATURE_PATTERN.findFirstMatch(methodEntity.ownStartTokens());
		// The type must be spelled exactly "String", so a qualified java.lang.String does not
		// match.
		return match != null && match.groupString(0).equals("String") && match.groupString(1).equals(variable);
	}

}
