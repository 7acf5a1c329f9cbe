package eu.galriro.check.framework.shallowparser.languages.gosu;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.Region;

/** Shallow parser for the Gosu programming language. */
public class GosuShallowParser extends ShallowParserBase<GosuShallowParser.EGosuParserStates> {

	/** Parser states. */
	public enum EGosuParserStates {

		/** Top-level parsing outside of a type. */
		TOP_LEVEL,

		/** Parsing type members for a concrete type (e.g. class or enum). */
		IN_TYPE,

		/**
		 * Parsing type members for an abstract type (e.g. interface or
		 * structure).
		 */
		IN_INTERFACE,

		/** Parsing within a method or property. */
		IN_METHOD,

		/** Parsing within a lambda expression. */
		IN_LAMBDA,

		/** Parsing within an expression. */
		IN_EXPRESSION
	}

	/** The modifiers that can appear before classes and class members. */
	/* package */static final EnumSet<ETokenType> MODIFIERS = EnumSet.of(ETokenType.PRIVATE, ETokenType.INTERNAL,
			ETokenType.PROTECTED, ETokenType.PUBLIC, ETokenType.STATIC, ETokenType.ABSTRACT, ETokenType.OVERRIDE,
			ETokenType.FINAL, ETokenType.TRANSIENT, ETokenType.OVERRIDE);

	/** Token types that terminate the current member. */
	private static final EnumSet<ETokenType> MEMBER_TERMINATOR_TOKENS = EnumSet.of(ETokenType.RBRACE,
			ETokenType.FUNCTION, ETokenType.PROPERTY, ETokenType.VAR, ETokenType.CLASS, ETokenType.INTERFACE,
			ETokenType.ENUM, ETokenType.ENHANCEMENT, ETokenType.STRUCTURE, ETokenType.CONSTRUCT, ETokenType.AT,
			ETokenType.PRIVATE, ETokenType.INTERNAL, ETokenType.PROTECTED, ETokenType.PUBLIC, ETokenType.STATIC,
			ETokenType.ABSTRACT, ETokenType.OVERRIDE, ETokenType.FINAL, ETokenType.TRANSIENT, ETokenType.OVERRIDE);

	/** Types of opening parentheses. */
	private static final List<ETokenType> ALL_OPEN_PAREN = Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACE,
			ETokenType.LT, ETokenType.LBRACK);

	/** Types of closing parentheses. */
	private static final List<ETokenType> ALL_CLOSE_PAREN = Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACE,
			ETokenType.GT, ETokenType.RBRACK);

	/** Set containing identifier token types and literal token types. */
	private static final Set<ETokenType> LITERALS_AND_IDENTIFIERS = CollectionUtils
			.unionSet(ETokenType.LITERALS, ETokenType.IDENTIFIERS);

	/** Constructor. */
	public GosuShallowParser() {
		super(EGosuParserStates.class, EGosuParserStates.TOP_LEVEL);

		// Rules are tried in the order they are registered, so meta and type rules come before
		// member and statement rules that could otherwise claim the same tokens.
		createMetaRules();
		createModuleRules();

		// Members with a body are registered before the bodiless interface rules, so a function in
		// a class whose signature is followed by a brace becomes a node that parses its body
		// rather than a flat signature.
		createTypeMemberWithBodyRules();
		createAbstractTypeMemberRules();
		createGlobalVariableRules();

		createSubExpressionRules();

		// Statement rules come last because the simple-statement rule accepts almost any token and
		// would otherwise shadow every more specific rule.
		createStatementRules();
	}

	/** Creates rules for parsing package and uses statements. */
	private void createMetaRules() {
		inState(EGosuParserStates.TOP_LEVEL)
				.sequence(ETokenType.PACKAGE, ETokenType.IDENTIFIER).repeated(ETokenType.DOT, ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.META, "package", new Region(1, -1)).optional(ETokenType.SEMICOLON)
				.endNode();
		inState(EGosuParserStates.TOP_LEVEL)
				.sequence(ETokenType.USES, ETokenType.IDENTIFIER).repeated(ETokenType.DOT, ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.META, "uses", new Region(1, -1)).optional(ETokenType.SEMICOLON)
				.endNode();
	}

	/** Creates rules for parsing types. */
	private void createModuleRules() {
		// Classes and enums may nest inside a class; their bodies are parsed in IN_TYPE, so
		// members there are treated as having bodies.
		inStateSkipModifiers(EGosuParserStates.TOP_LEVEL, EGosuParserStates.IN_TYPE).markStart()
				.sequence(EnumSet.of(ETokenType.CLASS, ETokenType.ENUM), ETokenType.IDENTIFIER).skipTo(ETokenType.LBRACE)
				.createNode(EShallowEntityType.TYPE, 0, 1).parseUntil(EGosuParserStates.IN_TYPE)
				.sequence(ETokenType.RBRACE).endNode();

		// Interfaces and structures may also appear inside other types; their members are parsed
		// in IN_INTERFACE, where only the bodiless member rules and variable rules apply.
		inStateSkipModifiers(EGosuParserStates.TOP_LEVEL, EGosuParserStates.IN_TYPE, EGosuParserStates.IN_INTERFACE)
				.markStart()
				.sequence(EnumSet.of(ETokenType.INTERFACE, ETokenType.STRUCTURE), ETokenType.IDENTIFIER)
				.skipTo(ETokenType.LBRACE).createNode(EShallowEntityType.TYPE, 0, 1)
				.parseUntil(EGosuParserStates.IN_INTERFACE).sequence(ETokenType.RBRACE).endNode();

		// Enhancements are only recognized at top level, yet their members are parsed like those
		// of a concrete class.
		inStateSkipModifiers(EGosuParserStates.TOP_LEVEL).markStart()
				.sequence(ETokenType.ENHANCEMENT, ETokenType.IDENTIFIER).skipTo(ETokenType.LBRACE)
				.createNode(EShallowEntityType.TYPE, 0, 1).parseUntil(EGosuParserStates.IN_TYPE)
				.sequence(ETokenType.RBRACE).endNode();
	}

	/** Creates a recognizer that skips any number of modifiers within the given states. */
	private RecognizerBase<EGosuParserStates> inStateSkipModifiers(EGosuParserStates... states) {
		return inState(states).repeated(MODIFIERS);
	}

	/** Creates rules for parsing global variables in a type. */
	private void createGlobalVariableRules() {
		// EQ is added so the declaration part stops at an initializer, letting the two branches
		// below tell initialized from plain declarations.
		Set<ETokenType> typeMemberTerminatorsAndEq = CollectionUtils.unionSet(MEMBER_TERMINATOR_TOKENS,
				Collections.singleton(ETokenType.EQ));

		RecognizerBase<EGosuParserStates> varStart = inStateSkipModifiers(EGosuParserStates.IN_TYPE,
				EGosuParserStates.IN_INTERFACE)
						.markStart().sequence(ETokenType.VAR, ETokenType.IDENTIFIER)
						.skipBeforeWithNesting(typeMemberTerminatorsAndEq, ALL_OPEN_PAREN, ALL_CLOSE_PAREN);

		// The initializer is offered once to IN_EXPRESSION so a lambda in it becomes a child node;
		// the optional sub-recognizer keeps non-lambda initializers matching, and the rest is
		// skipped up to the next member.
		varStart.sequence(ETokenType.EQ)
				.createNode(EShallowEntityType.ATTRIBUTE, "global variable", 1)
				.optionalSubRecognizer(emptyRecognizer().parseOnce(EGosuParserStates.IN_EXPRESSION))
				.skipBeforeWithNesting(MEMBER_TERMINATOR_TOKENS, ALL_OPEN_PAREN, ALL_CLOSE_PAREN).endNode();

		// Without an initializer the attribute ends just before the next member token, which is
		// not consumed.
		varStart.sequenceBefore(MEMBER_TERMINATOR_TOKENS)
				.createNode(EShallowEntityType.ATTRIBUTE, "global variable", 1).endNode();

	}

	/** Creates rules for parsing members of abstract types (e.g. interfaces). */
	private void createAbstractTypeMemberRules() {
		// These rules also apply in IN_TYPE, but there they only match after the body rules above
		// have failed, e.g. for abstract functions.
		interfaceMemberSkipBeforeNextMember(ETokenType.FUNCTION, ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.METHOD, "function", 1).endNode();

		interfaceMemberSkipBeforeNextMember(ETokenType.CONSTRUCT)
				.createNode(EShallowEntityType.METHOD, "constructor", 0).endNode();

		interfaceMemberSkipBeforeNextMember(ETokenType.PROPERTY, EnumSet.of(ETokenType.GET, ETokenType.SET),
				ETokenType.IDENTIFIER).createNode(EShallowEntityType.METHOD, "property", 1).endNode();
	}

	/**
	 * Creates a matcher that skips a function-like member without body up to
	 * the next member.
	 */
	private RecognizerBase<EGosuParserStates> interfaceMemberSkipBeforeNextMember(Object... memberMatchTerms) {
		// The parameter list is skipped with nesting first, so parentheses inside it do not end
		// the signature; then everything up to the next member or closing brace belongs to this
		// member.
		return inStateSkipModifiers(EGosuParserStates.IN_INTERFACE, EGosuParserStates.IN_TYPE).markStart()
				.sequence(memberMatchTerms).skipTo(ETokenType.LPAREN)
				.skipToWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN)
				.skipBeforeWithNesting(MEMBER_TERMINATOR_TOKENS, ALL_OPEN_PAREN, ALL_CLOSE_PAREN);
	}

	/** Creates rules for parsing members with bodies within a type. */
	private void createTypeMemberWithBodyRules() {
		skipToTypeMemberBody(inStateSkipModifiers(EGosuParserStates.IN_TYPE).markStart()
				.sequence(ETokenType.FUNCTION, ETokenType.IDENTIFIER).skipTo(ETokenType.LPAREN)
				.skipToWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN))
						.createNode(EShallowEntityType.METHOD, "function", 1).parseUntil(EGosuParserStates.IN_METHOD)
						.sequence(ETokenType.RBRACE).endNode();

		skipToTypeMemberBody(inStateSkipModifiers(EGosuParserStates.IN_TYPE).markStart().sequence(ETokenType.CONSTRUCT)
				.skipTo(ETokenType.LPAREN).skipToWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN))
						.createNode(EShallowEntityType.METHOD, "constructor", 0)
						.parseUntil(EGosuParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();

		skipToTypeMemberBody(inStateSkipModifiers(EGosuParserStates.IN_TYPE).markStart().sequence(ETokenType.PROPERTY)
				.sequence(EnumSet.of(ETokenType.GET, ETokenType.SET), ETokenType.IDENTIFIER))
						.createNode(EShallowEntityType.METHOD, "property", 1).parseUntil(EGosuParserStates.IN_METHOD)
						.sequence(ETokenType.RBRACE).endNode();
	}

	/**
	 * Creates recognizers that skips a signature of a type-member with a full
	 * body.
	 */
	private static RecognizerBase<EGosuParserStates> skipToTypeMemberBody(
			RecognizerBase<EGosuParserStates> recognizerBase) {
		Set<ETokenType> typeMemberTerminatorsAndLbrace = CollectionUtils.unionSet(MEMBER_TERMINATOR_TOKENS,
				Collections.singleton(ETokenType.LBRACE));
		// Stopping before a member terminator or brace means a signature followed by another
		// member instead of a body makes this rule fail, leaving it to the bodiless rules.
		return recognizerBase.skipBefore(typeMemberTerminatorsAndLbrace).sequence(ETokenType.LBRACE);
	}

	/** Creates rules for parsing method statements. */
	private void createStatementRules() {
		inAnyState().sequence(ETokenType.SEMICOLON).createNode(EShallowEntityType.STATEMENT, "empty statement")
				.endNode();

		createElseIfRule();
		createSimpleBlockRules();
		createSwitchCaseRules();

		RecognizerBase<EGosuParserStates> varStatementRecognizer = emptyRecognizer();
		// This recognizer is used only as a pre-condition: it looks ahead for optional modifiers
		// then "var name" without consuming tokens.
		varStatementRecognizer.repeated(MODIFIERS).markStart().sequence(ETokenType.VAR, ETokenType.IDENTIFIER);

		inState(EGosuParserStates.IN_METHOD, EGosuParserStates.TOP_LEVEL, EGosuParserStates.IN_TYPE)
				.preCondition(varStatementRecognizer)
				.subRecognizer(new GosuSimpleStatementRecognizer(EShallowEntityType.STATEMENT, "local variable"), 1, 1)
				.endNode();

		// Almost any leading token starts a simple statement here; line breaks in
		// GosuSimpleStatementRecognizer decide where it ends.
		inState(EGosuParserStates.IN_METHOD, EGosuParserStates.TOP_LEVEL, EGosuParserStates.IN_TYPE)
				.sequenceBefore(EnumSet.of(ETokenType.ETokenClass.OPERATOR, ETokenType.ETokenClass.LITERAL,
						ETokenType.ETokenClass.IDENTIFIER, ETokenType.ETokenClass.KEYWORD))
				.subRecognizer(new GosuSimpleStatementRecognizer(EShallowEntityType.STATEMENT, "simple statement"), 1,
						1)
				.endNode();

		// A statement beginning with a parenthesis is only accepted inside methods, not at top
		// level or in a type body.
		inState(EGosuParserStates.IN_METHOD).sequenceBefore(ETokenType.LPAREN)
				.subRecognizer(new GosuSimpleStatementRecognizer(EShallowEntityType.STATEMENT, "simple statement"), 1,
						1)
				.endNode();
	}

	/** Creates rules for else-if blocks. */
	private void createElseIfRule() {
		// This must be registered before the plain "else" rule so "else if" becomes one node
		// instead of an else whose single statement is an if.
		RecognizerBase<EGosuParserStates> elseIfAlternative = inState(EGosuParserStates.IN_METHOD,
				EGosuParserStates.TOP_LEVEL)
						.sequence(ETokenType.ELSE, ETokenType.IF).createNode(EShallowEntityType.STATEMENT, "else if")
						.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, getSubExpressionRecognizer());

		endWithPossibleContinuation(elseIfAlternative.sequence(ETokenType.LBRACE)
				.parseUntil(EGosuParserStates.IN_METHOD).sequence(ETokenType.RBRACE), EnumSet.of(ETokenType.ELSE));

		// Without braces, exactly one statement is parsed as the branch body; a further else may
		// still follow.
		endWithPossibleContinuation(elseIfAlternative.parseOnce(EGosuParserStates.IN_METHOD),
				EnumSet.of(ETokenType.ELSE));
	}

	/** Creates rules for parsing block statements such as while, for, if and try. */
	private void createSimpleBlockRules() {
		createBlockRuleWithContinuation(EnumSet.of(ETokenType.WHILE, ETokenType.FOR, ETokenType.SWITCH,
				ETokenType.WITH), null, true);

		// Else and finally take no parenthesized part and have no continuation of their own.
		createBlockRuleWithContinuation(EnumSet.of(ETokenType.ELSE, ETokenType.FINALLY), null, false);

		createBlockRuleWithContinuation(EnumSet.of(ETokenType.IF), EnumSet.of(ETokenType.ELSE), true);

		// A catch may be followed by another catch or finally, so chains of any length are grouped
		// with their try.
		createBlockRuleWithContinuation(EnumSet.of(ETokenType.TRY, ETokenType.CATCH),
				EnumSet.of(ETokenType.CATCH, ETokenType.FINALLY), true);

	}

	/** Creates rules for parsing switch cases. */
	private void createSwitchCaseRules() {
		// The single-token form names the node after the case value; longer labels fall through to
		// the next rule, which skips to the colon with parenthesis nesting.
		inAnyState().sequence(ETokenType.CASE, LITERALS_AND_IDENTIFIERS, ETokenType.COLON)
				.createNode(EShallowEntityType.META, new int[] { 0, 1 }).endNode();

		inAnyState().sequence(ETokenType.CASE).skipToWithNesting(ETokenType.COLON, ETokenType.LPAREN, ETokenType.RPAREN)
				.createNode(EShallowEntityType.META, 0).endNode();

		inAnyState().sequence(ETokenType.DEFAULT, ETokenType.COLON).createNode(EShallowEntityType.META, 0).endNode();
	}

	/**
	 * Creates a rule for handling block statements (such as for, while) and
	 * possible continuations (such as else).
	 * 
	 * @param startTokens
	 *            the token types that start the statement.
	 * @param continuationTokens
	 *            the token types that define a continuation. These are matched
	 *            in sequence with parsed blocks.
	 * @param canBeFollowedByParentheses
	 *            whether parentheses are allowed after the tokens.
	 */
	private void createBlockRuleWithContinuation(EnumSet<ETokenType> startTokens,
			EnumSet<ETokenType> continuationTokens, boolean canBeFollowedByParentheses) {

		RecognizerBase<EGosuParserStates> alternative = inAnyState().sequence(startTokens)
				.createNode(EShallowEntityType.STATEMENT, 0);

		if (canBeFollowedByParentheses) {
			// The condition is skipped as a nested parenthesis group, while lambdas inside it are
			// still parsed as sub-expressions.
			alternative = alternative.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, getSubExpressionRecognizer());
		}

		endWithPossibleContinuation(
				alternative.sequence(ETokenType.LBRACE).parseUntil(EGosuParserStates.IN_METHOD)
						.sequence(ETokenType.RBRACE),
				continuationTokens);

		// The braceless variant takes a single statement as body.
		endWithPossibleContinuation(alternative.parseOnce(EGosuParserStates.IN_METHOD), continuationTokens);

	}

	/** Creates rules for parsing lambdas within expressions. */
	protected void createSubExpressionRules() {
		// Everything between the backslash and the arrow, i.e. the parameters, is skipped
		// unparsed.
		RecognizerBase<EGosuParserStates> lambdaStart = inState(EGosuParserStates.IN_EXPRESSION)
				.sequence(ETokenType.BACKSLASH).skipTo(ETokenType.ARROW).createNode(EShallowEntityType.METHOD,
						"lambda");

		lambdaStart.sequence(ETokenType.LBRACE).parseUntil(EGosuParserStates.IN_METHOD).sequence(ETokenType.RBRACE)
				.endNode();
		lambdaStart.parseOnce(EGosuParserStates.IN_METHOD).endNode();
	}

	/** Returns a reference to a recognizer that parses Gosu sub expressions. */
	protected RecognizerBase<EGosuParserStates> getSubExpressionRecognizer() {
		RecognizerBase<EGosuParserStates> subExpressionRule = emptyRecognizer();
		// The backslash is only looked at, not consumed, so the IN_EXPRESSION lambda rule sees it
		// as its first token.
		subExpressionRule.sequenceBefore(ETokenType.BACKSLASH).parseOnce(EGosuParserStates.IN_EXPRESSION);
		return subExpressionRule;
	}
}
