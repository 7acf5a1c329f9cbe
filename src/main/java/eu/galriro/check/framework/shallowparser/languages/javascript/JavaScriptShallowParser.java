package eu.galriro.check.framework.shallowparser.languages.javascript;

import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_EXPRESSION;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_METHOD;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_TYPE;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.TOP_LEVEL;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.region.Region;

/**
 * Shallow parser for JavaScript. Google Closure calls such as {@code goog.provide('a.B')} are META entities whose
 * subtype is the called function ("goog.provide") and whose name is the argument text; ES modules give META
 * "import" entities. Classes are TYPEs with METHODs and ATTRIBUTEs, named functions METHODs of subtype "function",
 * function expressions and block arrow functions METHODs of subtype "lambda" within the statement using them.
 * Variable declarations are ATTRIBUTEs of subtype "global variable" at top level and STATEMENTs of subtype "local
 * variable" in functions; other statements are parsed as in C-like languages, ending also at line breaks that end
 * the expression.
 */
public class JavaScriptShallowParser extends ShallowParserBase<EGenericParserStates> {

	/** Modifiers before declarations. */
	private static final List<Object> MODIFIERS = Arrays.asList("export", ETokenType.DEFAULT, "async",
			ETokenType.STATIC, "get", "set");

	/** Variable declaration keywords. */
	/* package */ static final EnumSet<ETokenType> DECLARATION_KEYWORDS = EnumSet.of(ETokenType.VAR,
			ETokenType.LET, ETokenType.CONST);

	/** Constructor. */
	public JavaScriptShallowParser() {
		// Registration order matters: the simple statement rule created last accepts any
		// identifier, keyword, literal or operator, so the more specific meta, type and function
		// rules are created before it.
		super(EGenericParserStates.class, TOP_LEVEL);
		createMetaRules();
		createTypeAndFunctionRules();
		createSubExpressionRules();
		createStatementRules();
	}

	/** Creates the rules for Closure calls and imports. */
	private void createMetaRules() {
		// Subtype Region(0, 2) spans "goog", the dot and the called name. Name Region(4, -1) runs
		// from the first argument token to the one before the closing parenthesis, which the skip
		// leaves unconsumed. For goog.require('a.B') this gives subtype "goog.require" and name
		// 'a.B'. Nested parentheses in the arguments do not end the call early.
		inState(TOP_LEVEL, IN_METHOD).sequence("goog", ETokenType.DOT, ETokenType.IDENTIFIER, ETokenType.LPAREN)
				.skipBeforeWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN)
				.createNode(EShallowEntityType.META, new Region(0, 2), new Region(4, -1)).sequence(ETokenType.RPAREN)
				.optional(ETokenType.SEMICOLON).endNode();
		// Only imports with a module string match. If the skip stops at a semicolon, the
		// STRING_LITERAL step fails.
		inState(TOP_LEVEL).sequence(ETokenType.IMPORT).skipBefore(EnumSet.of(ETokenType.SEMICOLON,
				ETokenType.STRING_LITERAL)).sequence(ETokenType.STRING_LITERAL)
				.createNode(EShallowEntityType.META, 0, -1).optional(ETokenType.SEMICOLON).endNode();
	}

	/** Creates the rules for classes, their members and named functions. */
	private void createTypeAndFunctionRules() {
		// Modifiers precede markStart, so offsets 0 and 1 are "class" and its name even after
		// export default. Only named classes match, and an extends clause is skipped up to the
		// brace.
		inState(TOP_LEVEL, IN_METHOD).repeated(MODIFIERS).markStart().sequence(ETokenType.CLASS, ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.TYPE, 0, 1).skipBefore(ETokenType.LBRACE).sequence(ETokenType.LBRACE)
				.parseUntil(IN_TYPE).sequence(ETokenType.RBRACE).endNode();
		// The optional MULT admits generator functions.
		inState(TOP_LEVEL, IN_METHOD).repeated(MODIFIERS).sequence(ETokenType.FUNCTION).optional(ETokenType.MULT)
				.sequence(ETokenType.IDENTIFIER).createNode(EShallowEntityType.METHOD, "function", -1)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).sequence(ETokenType.LBRACE).parseUntil(IN_METHOD)
				.sequence(ETokenType.RBRACE).endNode();
		// Must stay before the attribute rule, which also starts at an identifier. Offset -2 is
		// the member name before LPAREN, after get, set, static or async were consumed as
		// modifiers.
		inState(IN_TYPE).repeated(MODIFIERS).optional(ETokenType.MULT).sequence(ETokenType.IDENTIFIER,
				ETokenType.LPAREN).createNode(EShallowEntityType.METHOD, "method", -2)
				.skipToWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN).sequence(ETokenType.LBRACE)
				.parseUntil(IN_METHOD).sequence(ETokenType.RBRACE).endNode();
		// sequenceBefore leaves the identifier for the recognizer, which names the attribute by
		// it.
		inState(IN_TYPE).repeated(MODIFIERS).sequenceBefore(ETokenType.IDENTIFIER)
				.subRecognizer(new JavaScriptSimpleStatementRecognizer(EShallowEntityType.ATTRIBUTE, "attribute"))
				.endNode();
	}

	/** Creates the rules for function expressions and block arrow functions. */
	private void createSubExpressionRules() {
		// The name is optional, so named and anonymous function expressions both match. The node
		// starts only at the body brace.
		inState(IN_EXPRESSION).sequence(ETokenType.FUNCTION).optional(ETokenType.MULT).optional(ETokenType.IDENTIFIER)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.METHOD, "lambda").parseUntil(IN_METHOD).sequence(ETokenType.RBRACE)
				.endNode();
		// Only arrows with a block body become METHODs. An expression body stays part of the
		// enclosing statement.
		inState(IN_EXPRESSION).sequence(ETokenType.EQGT, ETokenType.LBRACE).createNode(EShallowEntityType.METHOD,
				"lambda").parseUntil(IN_METHOD).sequence(ETokenType.RBRACE).endNode();
	}

	/** Creates the rules for statements (at top level and in functions). */
	private void createStatementRules() {
		inState(TOP_LEVEL, IN_METHOD).sequence(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.STATEMENT, "empty statement").endNode();
		inState(IN_METHOD).sequence(ETokenType.LBRACE).createNode(EShallowEntityType.STATEMENT, "block")
				.parseUntil(IN_METHOD).sequence(ETokenType.RBRACE).endNode();
		// If and else-if nodes may be continued by a following else, try and catch by catch or
		// finally.
		EnumSet<ETokenType> elseContinuation = EnumSet.of(ETokenType.ELSE);
		Set<Object> catchContinuation = Set.of(ETokenType.CATCH, "finally");
		// Registered before the plain if and else rules so that "else if" becomes one node rather
		// than an else holding an if.
		completeBracedBlock(inState(TOP_LEVEL, IN_METHOD).sequence(ETokenType.ELSE, ETokenType.IF)
				.createNode(EShallowEntityType.STATEMENT, "else if")
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN), IN_METHOD, elseContinuation);
		completeBracedBlock(inState(TOP_LEVEL, IN_METHOD).sequence(ETokenType.IF)
				.createNode(EShallowEntityType.STATEMENT, 0).skipNested(ETokenType.LPAREN, ETokenType.RPAREN),
				IN_METHOD, elseContinuation);
		completeBracedBlock(inState(TOP_LEVEL, IN_METHOD)
				.sequence(EnumSet.of(ETokenType.WHILE, ETokenType.FOR, ETokenType.SWITCH))
				.createNode(EShallowEntityType.STATEMENT, 0)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN), IN_METHOD, null);
		completeBracedBlock(inState(TOP_LEVEL, IN_METHOD).sequence(Arrays.asList(ETokenType.ELSE, "finally"))
				.createNode(EShallowEntityType.STATEMENT, 0), IN_METHOD, null);
		completeBracedBlock(inState(TOP_LEVEL, IN_METHOD).sequence(EnumSet.of(ETokenType.TRY, ETokenType.CATCH))
				.createNode(EShallowEntityType.STATEMENT, 0).skipNested(ETokenType.LPAREN, ETokenType.RPAREN),
				IN_METHOD, catchContinuation);
		// The body is exactly one parsed entity, followed by the while condition.
		inState(TOP_LEVEL, IN_METHOD).sequence(ETokenType.DO).createNode(EShallowEntityType.STATEMENT, 0)
				.parseOnce(IN_METHOD).sequence(ETokenType.WHILE).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.optional(ETokenType.SEMICOLON).endNode();
		// Parentheses are nested, so a colon inside a parenthesized case expression does not end
		// the label.
		inState(IN_METHOD).sequence(ETokenType.CASE)
				.skipToWithNesting(ETokenType.COLON, ETokenType.LPAREN, ETokenType.RPAREN)
				.createNode(EShallowEntityType.META, 0).endNode();
		// The colon is required so that a default used as a modifier is not taken as a switch
		// label.
		inState(IN_METHOD).sequence(ETokenType.DEFAULT, ETokenType.COLON).createNode(EShallowEntityType.META, 0)
				.endNode();
		// The optional export is consumed first, so the recognizer starts at var, let or const and
		// can name the declared variable.
		inState(TOP_LEVEL).optional("export").sequenceBefore(DECLARATION_KEYWORDS).subRecognizer(
				new JavaScriptSimpleStatementRecognizer(EShallowEntityType.ATTRIBUTE, "global variable")).endNode();
		inState(IN_METHOD).sequenceBefore(DECLARATION_KEYWORDS).subRecognizer(
				new JavaScriptSimpleStatementRecognizer(EShallowEntityType.STATEMENT, "local variable")).endNode();
		inState(TOP_LEVEL, IN_METHOD).sequenceBefore(Arrays.asList(ETokenType.ETokenClass.IDENTIFIER,
				ETokenType.ETokenClass.KEYWORD, ETokenType.ETokenClass.LITERAL, ETokenType.ETokenClass.OPERATOR,
				ETokenType.LPAREN, ETokenType.LBRACK)).subRecognizer(
						new JavaScriptSimpleStatementRecognizer(EShallowEntityType.STATEMENT, "simple statement"))
				.endNode();
	}
}
