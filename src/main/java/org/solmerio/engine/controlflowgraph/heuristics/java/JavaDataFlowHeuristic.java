package org.solmerio.engine.controlflowgraph.heuristics.java;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.controlflowgraph.DataflowConfiguration;
import org.solmerio.engine.controlflowgraph.heuristics.abap.rules.FunctionLikeRule;
import org.solmerio.engine.controlflowgraph.heuristics.abap.rules.LoopRule;
import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;
import org.solmerio.engine.controlflowgraph.heuristics.rules.AnonymousBlockRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.BreakRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.CaseLabelRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.ContinueRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IfWithoutParenthesesRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IgnoreRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.ReturnRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.SimpleStatementRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.SwitchWithoutParenthesesRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.TryCatchFinallyRule;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityTypeMatcher;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Data flow heuristic for Java; also used for C#, whose statements the shallow parser represents the same way. The
 * head of a conditional statement (including its parentheses) is the condition node.
 */
public class JavaDataFlowHeuristic extends CLikeDefUseHeuristicBase {

	/** Matches the {@code @Override} annotation (C#: the override modifier is part of the method head). */
	public static final IShallowEntityMatcher OVERRIDE_ANNOTATION_MATCHER = annotationMatcher("Override");

	/** Matches the {@code @SuppressWarnings} annotation. */
	public static final IShallowEntityMatcher SUPPRESS_WARNINGS_ANNOTATION_MATCHER = annotationMatcher(
			"SuppressWarnings");

	/** The rules, tried in order. */
	private static final PairList<IShallowEntityMatcher, IControlFlowRule> RULES = new PairList<>();

	static {
		// These matchers are shared so that the switch-label rule ends a case with the same
		// definitions used for the jump rules.
		IShallowEntityMatcher caseMatcher = subtypeMatcher("case");
		IShallowEntityMatcher defaultMatcher = subtypeMatcher("default");
		IShallowEntityMatcher breakMatcher = subtypeMatcher("break");
		IShallowEntityMatcher returnMatcher = subtypeMatcher("return", "throw");
		// The first matching rule wins, so order matters. Subtype matchers never accept methods,
		// so methods reach only this rule.
		RULES.add(ShallowEntityTypeMatcher.METHOD_MATCHER, new FunctionLikeRule());
		RULES.add(subtypeMatcher("try"), new TryCatchFinallyRule(subtypeMatcher("catch"), subtypeMatcher("finally")));
		// Return and throw both leave the method through the same rule.
		RULES.add(returnMatcher, new ReturnRule());
		RULES.add(breakMatcher, new BreakRule());
		RULES.add(subtypeMatcher("continue"), new ContinueRule());
		// else if and else are given to the if rule so that they are consumed as branches and
		// never reach the catch-all.
		RULES.add(subtypeMatcher("if"), new IfWithoutParenthesesRule(subtypeMatcher("else if"), subtypeMatcher("else")));
		RULES.add(subtypeMatcher("switch"), new SwitchWithoutParenthesesRule());
		// Fall through is enabled: a case continues into the next label's statements unless a
		// break or return ends it.
		RULES.add(entity -> caseMatcher.matches(entity) || defaultMatcher.matches(entity),
				new CaseLabelRule(true, caseMatcher, defaultMatcher, breakMatcher, returnMatcher, "", ":"));
		RULES.add(subtypeMatcher("while", "for", "foreach", "do", "synchronized", "using", "lock"), new LoopRule());
		RULES.add(subtypeMatcher("block", "anonymous block"), new AnonymousBlockRule());
		// Annotations and local or anonymous types yield no control flow nodes.
		RULES.add(entity -> entity.getType() == EShallowEntityType.META || entity.getType() == EShallowEntityType.TYPE,
				new IgnoreRule());
		// Catch-all; it must stay last or it would shadow every rule after it.
		RULES.add(entity -> true, new SimpleStatementRule());
	}

	/** Constructor; the language is Java or C#. */
	public JavaDataFlowHeuristic(ELanguage language, DataflowConfiguration dataflowConfiguration) {
		super(language, dataflowConfiguration);
	}

	/** {@inheritDoc} */
	@Override
	protected PairList<IShallowEntityMatcher, IControlFlowRule> getRules(DataflowConfiguration dataflowConfiguration) {
		return RULES;
	}

	/**
	 * Returns a matcher for statements and labels of the given subtypes; jump statements (return, throw, break,
	 * continue) are simple statements named by their keyword.
	 */
	private static IShallowEntityMatcher subtypeMatcher(String... subtypes) {
		// The comparison is case-sensitive, unlike the ABAP matcher. Jump statements are simple
		// statements named by their keyword, e.g. subtype "simple statement" with name "return".
		List<String> subtypeList = Arrays.asList(subtypes);
		return entity -> entity.getType() != EShallowEntityType.METHOD && (subtypeList.contains(entity.getSubtype())
				|| "simple statement".equals(entity.getSubtype()) && subtypeList.contains(entity.getName()));
	}

	/** Returns a matcher for annotation entities naming the given annotation. */
	private static IShallowEntityMatcher annotationMatcher(String name) {
		// The name must equal an identifier token exactly, so a qualified @java.lang.Override also
		// matches.
		return entity -> entity.getType() == EShallowEntityType.META && entity.ownStartTokens().stream()
				.anyMatch(token -> token.getType() == ETokenType.IDENTIFIER && token.getText().equals(name));
	}
}
