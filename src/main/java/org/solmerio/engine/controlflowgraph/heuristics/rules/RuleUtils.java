package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule.Result;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.core.core.SolmeRioException;

/** Utility methods that can be used by different rules. */
public class RuleUtils {

	/**
	 * Transforms a list of entities into a {@link Result} as result of a
	 * {@link ControlFlowCreator}. The entities will be transformed in a <b>new</b>
	 * scope.
	 * <p>
	 * This is useful for rule implementations of blocks, like loops, in which you want
	 * to transform a subset of the entities in a new scope and you should always prefer
	 * using this method over
	 * {@link ControlFlowCreator#transform(java.util.List)} for that purpose.
	 */
	public static Result transformInNewScope(ControlFlowCreator creator, DataFlowContext context,
			List<ShallowEntity> children) throws SolmeRioException {
		// Open and close must pair around the transform. If the transform throws, the scope opened
		// here is not closed.
		context.getDefUseHeuristic().openNewScope();
		Result body = creator.transform(children);
		context.getDefUseHeuristic().closeCurrentScope();
		return body;
	}

	/**
	 * Returns a sublist of tokens between the first pair of parenthesis in the given
	 * entity.
	 * <p>
	 * Example: for the if-statement {@code if (i < MAX) {...}}, the result of this
	 * method would be {@code i < MAX}
	 * <p>
	 * Note: If the inner tokens aren't balanced, the returned result might not be what
	 * you wanted but no exception will be thrown. Make sure you are using this method in
	 * well-defined situations.
	 */
	public static List<IToken> getTokensBetweenFirstParenthesisPair(ShallowEntity entity) {
		return TokenStreamUtils.tokensBetweenWithNesting(entity.includedTokens(), ETokenType.LPAREN, ETokenType.RPAREN);
	}

	/**
	 * Returns a sublist of tokens up to and including the first pair of parenthesis in
	 * the given entity.
	 * <p>
	 * Example: for the if-statement {@code if (i < MAX) {...}}, the result of this
	 * method would be {@code if (i < MAX)}
	 * <p>
	 * Note: If the inner tokens aren't balanced, the returned result might not be what
	 * you wanted but no exception will be thrown. Make sure you are using this method in
	 * well-defined situations.
	 */
	public static List<IToken> getTokensUpToAndIncludingFirstParenthesisPair(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		int openingParenthesis = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
		// If there is no opening parenthesis, fall back to the entity's own start tokens.
		if (openingParenthesis == -1) {
			return entity.ownStartTokens();
		}
		// The search starts just after the opening parenthesis and returns -1 if no matching
		// closing parenthesis is found.
		int closingParenthesis = TokenStreamUtils.findMatchingClosingToken(tokens, openingParenthesis + 1,
				ETokenType.LPAREN, ETokenType.RPAREN);

		// With unbalanced parentheses, the result is the same fallback as having no parenthesis at
		// all.
		if (closingParenthesis == -1) {
			return entity.ownStartTokens();
		}
		// The +1 keeps the closing parenthesis. For the tokens if ( i < MAX ), the closing one is
		// at index 5, so subList(0, 6) returns all six.
		return tokens.subList(0, closingParenthesis + 1);
	}

	/**
	 * Transforms the entity into a {@link Result}, if it <i>exists</i> (== index is
	 * within the entity list bounds) and if <i>matches</i> (== is matched by the given
	 * matcher).
	 * <p>
	 * This method is useful when you want to parse a subset of statements like
	 * optionally an "else if (...) { ... }", optionally an "else { ... }".
	 * 
	 * @param index
	 *            the index to the entity list you want to use
	 * @return Result, if the entity at index <i>exists</i> and <i>matches</i>.
	 *         <code>null</code>, otherwise.
	 * @throws SolmeRioException
	 *             - from transform
	 */
	public static Result parseEntityIfExists(IShallowEntityMatcher matcher, List<ShallowEntity> entities,
			ControlFlowCreator creator, DataFlowContext context, int index) throws SolmeRioException {
		// An index past the end means the optional part is absent, so it yields null instead of
		// failing in get.
		if (index >= entities.size()) {
			return null;
		}

		ShallowEntity entity = entities.get(index);
		if (!matcher.matches(entity)) {
			return null;
		}

		// Only the matched entity's children are transformed, in a new scope, and the entity
		// itself gets no node here.
		return transformInNewScope(creator, context, entity.getChildren());
	}

}
