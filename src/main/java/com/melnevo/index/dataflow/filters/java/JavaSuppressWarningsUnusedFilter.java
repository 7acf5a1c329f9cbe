/*
 * Decides whether a data-flow finding for a variable is dropped because an annotation with the
 * literal "unused" is present, either on the enclosing method or on the variable itself when it is
 * a method parameter. isFiltered tries the method-level check first and only then the parameter
 * check. The parameter check applies a token pattern to the tokens of the graph's root node, which
 * captures the annotation name, its string argument and the parameter name, and then compares the
 * name against the suppress-warnings names of JavaSupressWarningUnusedEntityFilter.
 */
package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.filter.JavaSupressWarningUnusedEntityFilter;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.java.JavaDataFlowHeuristic;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Filter to suppress certain warnings (unused variables, methods, and entities) if a proper {@code SuppressWarning}
 * annotation is present.
 */
public class JavaSuppressWarningsUnusedFilter implements IFalsePositiveFilter {

	private static final TokenPattern ANNOTATED_PARAMETER_PATTERN = // @formatter:off
			new TokenPattern()
				.sequence(ETokenType.AT_OPERATOR)
				.sequence(ETokenType.IDENTIFIER).group(0)
				.sequence(ETokenType.LPAREN)
				.sequence(ETokenType.STRING_LITERAL).group(1)
				// allow for annotation values
				.sequence(ETokenType.RPAREN)
				// type of parameter, allow for dotted types and generics (with nested generics)
				.repeated(EnumSet.of(ETokenType.DOT, ETokenType.IDENTIFIER))
				.skipNested(ETokenType.LT, ETokenType.GT, true)
				// could use type parameter there as well, only allow for arrays
				.repeated(ETokenType.LBRACK, ETokenType.RBRACK)
				// name of the parameter
				.sequence(ETokenType.IDENTIFIER).group(2);
			// @formatter:on

	@Override
	public boolean isFiltered(ITokenElement node, List<ShallowEntity> fileEntities, ControlFlowGraph cfg,
			ControlFlowNode statement, String variable) {
		return isSuppressedMethod(cfg.getEntities()) || isSuppressedParameter(cfg, variable);
	}

	private static boolean isSuppressedParameter(ControlFlowGraph cfg, String variable) {

		if (!FalsePositiveFilterUtils.isMethodParameter(variable, cfg)) {
			return false;
		}

		// The pattern runs over the tokens of the root node, where the parameter declarations are
		// looked for, rather than over the method entity.
		ControlFlowNode parameterControlFlowNode = cfg.getRoot();
		List<IToken> parameterTokens = parameterControlFlowNode.getTokens();

		List<TokenPatternMatch> matches = ANNOTATED_PARAMETER_PATTERN.findAll(parameterTokens);
		for (TokenPatternMatch match : matches) {
			// Only the first match whose name equals the variable decides the result; later
			// matches for the same name are never consulted.
			if (match.groupString(2).equals(variable)) {
				// The literal is compared with its quotes, because the token text of a string
				// literal keeps them, so the text must be exactly "\"unused\"".
				return JavaSupressWarningUnusedEntityFilter.SUPPRESS_WARNINGS_ANNOTATIONS.contains(match.groupString(0))
						&& match.groupString(1).equals("\"unused\"");
			}
		}

		return false;
	}

	private static boolean isSuppressedMethod(List<ShallowEntity> executableEntities) {
		for (ShallowEntity entity : executableEntities) {
			if (JavaDataFlowHeuristic.SUPPRESS_WARNINGS_ANNOTATION_MATCHER.matches(entity)) {
				List<IToken> tokens = entity.ownStartTokens();
				// Every string literal among the entity's own start tokens is examined, so
				// "unused" counts wherever it appears among the other literals.
				List<Integer> indices = TokenStreamUtils.findAll(tokens, EnumSet.of(ETokenType.STRING_LITERAL));

				for (Integer index : indices) {
					if (tokens.get(index).getText().equals("\"unused\"")) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
