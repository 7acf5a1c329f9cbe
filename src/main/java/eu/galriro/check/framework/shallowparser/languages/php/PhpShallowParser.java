package eu.galriro.check.framework.shallowparser.languages.php;

import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_EXPRESSION;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_METHOD;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_TYPE;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.TOP_LEVEL;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.region.Region;

/**
 * Shallow parser for PHP. Namespace declarations are MODULE entities of subtype "namespace" (holding the declarations
 * of the braced form), each name imported by a use statement a META "use" (without keyword and alias), include and
 * require statements META entities with the keyword as subtype. Classes, interfaces, traits and enums are TYPEs with
 * METHODs ("method", "method declaration") and ATTRIBUTEs ("attribute", "constant"); functions outside of types are
 * METHODs of subtype "function", closures METHODs of subtype "lambda". Statements are parsed as in C-like languages
 * (with "elseif" and "foreach"). The open and close tags are skipped.
 */
public class PhpShallowParser extends ShallowParserBase<EGenericParserStates> {

	/** Modifiers of types and members. */
	private static final List<Object> MODIFIERS = Arrays.asList(ETokenType.STATIC, "public",
			"private", "protected", "abstract", "final", "var", "readonly");

	/** Keywords of include statements. */
	private static final List<String> INCLUDES = Arrays.asList("require", "require_once", "include", "include_once");

	/** Tokens opening a nesting within statements. */
	private static final List<ETokenType> OPENING = Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE);

	/** Tokens closing a nesting within statements. */
	private static final List<ETokenType> CLOSING = Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE);

	/** Constructor. */
	public PhpShallowParser() {
		super(EGenericParserStates.class, TOP_LEVEL);
		createMetaRules();
		createTypeRules();
		createFunctionRules();
		createStatementRules();
	}

	/** Creates the rules for tags, namespaces, use and include statements. */
	private void createMetaRules() {
		// The open tag (with or without "php") and the close tag are matched in every state and
		// create no node. They are dropped wherever they appear, also inside a function body.
		inAnyState().sequence(ETokenType.LT, ETokenType.QUESTION).optional("php");
		inAnyState().sequence(ETokenType.QUESTION, ETokenType.GT);
		// Both namespace forms share this prefix, which stops before the semicolon or the brace.
		// The name runs from the token after the keyword to the last token before that stop, e.g.
		// the tokens of App\Models in "namespace App\Models;".
		RecognizerBase<EGenericParserStates> namespace = inState(TOP_LEVEL).sequence("namespace")
				.skipBefore(EnumSet.of(ETokenType.SEMICOLON, ETokenType.LBRACE));
		namespace.sequence(ETokenType.SEMICOLON).createNode(EShallowEntityType.MODULE, "namespace", new Region(1, -2))
				.endNode();
		namespace.createNode(EShallowEntityType.MODULE, "namespace", new Region(1, -1)).sequence(ETokenType.LBRACE)
				.parseUntil(TOP_LEVEL).sequence(ETokenType.RBRACE).endNode();
		// each imported name (without the keyword and an alias) is a META entity of its own; the clauses are parsed
		// in the expression state, whose other rules start with function or static only
		inState(TOP_LEVEL, IN_TYPE).sequence("use").parseUntil(IN_EXPRESSION).sequence(ETokenType.SEMICOLON);
		// The optional function or const keyword lies before the mark, so it is not part of the
		// node. The name runs up to a comma, semicolon or "as": "use A\B as C, D;" gives the
		// entities A\B and D.
		inState(IN_EXPRESSION).optional(EnumSet.of(ETokenType.FUNCTION, ETokenType.CONST)).markStart()
				.sequenceBefore(EnumSet.of(ETokenType.IDENTIFIER, ETokenType.BACKSLASH))
				.skipBefore(Arrays.asList(ETokenType.COMMA, ETokenType.SEMICOLON, "as"))
				.createNode(EShallowEntityType.META, "use", new Region(0, -1)).endNode()
				.optional("as", ETokenType.IDENTIFIER).optional(ETokenType.COMMA);
		// The subtype is the keyword itself, e.g. "require_once"; the name excludes the keyword
		// and the semicolon.
		inState(TOP_LEVEL, IN_METHOD).sequence(INCLUDES).skipTo(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.META, 0, new Region(1, -2)).endNode();
	}

	/** Creates the rules for types and their members. */
	private void createTypeRules() {
		// Modifiers lie before the mark, so the node starts at the type keyword, which gives the
		// subtype (token 0); token 1 is the name. Extends and implements clauses are skipped up to
		// the brace.
		inState(TOP_LEVEL, IN_METHOD).repeated(MODIFIERS).markStart()
				.sequence(Arrays.asList(ETokenType.CLASS, "interface", "trait", ETokenType.ENUM), ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.TYPE, 0, 1).skipBefore(ETokenType.LBRACE).sequence(ETokenType.LBRACE)
				.parseUntil(IN_TYPE).sequence(ETokenType.RBRACE).endNode();
		// The optional AND token is the by-reference marker in "function &name". The name is the
		// identifier just matched (-1). Both alternatives share this prefix: the first needs a
		// braced body, the second ends at the semicolon of a body-less method.
		RecognizerBase<EGenericParserStates> method = inState(IN_TYPE).repeated(MODIFIERS)
				.sequence(ETokenType.FUNCTION).optional(ETokenType.AND).sequence(ETokenType.IDENTIFIER);
		method.createNode(EShallowEntityType.METHOD, "method", -1).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.skipBefore(EnumSet.of(ETokenType.LBRACE, ETokenType.SEMICOLON)).sequence(ETokenType.LBRACE)
				.parseUntil(IN_METHOD).sequence(ETokenType.RBRACE).endNode();
		method.createNode(EShallowEntityType.METHOD, "method declaration", -1)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).skipTo(ETokenType.SEMICOLON).endNode();
		// The name is the last token before "=", so a typed constant is still named by its
		// constant name. Nesting keeps a semicolon inside brackets from ending the constant.
		inState(IN_TYPE).repeated(MODIFIERS).sequence(ETokenType.CONST).skipBefore(ETokenType.EQ)
				.createNode(EShallowEntityType.ATTRIBUTE, "constant", -1)
				.skipToWithNesting(ETokenType.SEMICOLON, OPENING, CLOSING).endNode();
		// A property needs at least one modifier (such as var); the optional question mark is the
		// nullable type marker. The name is the last token before ";", "=", "{" or "}".
		inState(IN_TYPE).sequence(MODIFIERS).repeated(MODIFIERS).optional(ETokenType.QUESTION)
				.skipBefore(EnumSet.of(ETokenType.SEMICOLON, ETokenType.EQ, ETokenType.RBRACE, ETokenType.LBRACE))
				.createNode(EShallowEntityType.ATTRIBUTE, "attribute", -1)
				.skipToWithNesting(ETokenType.SEMICOLON, OPENING, CLOSING).endNode();
	}

	/** Creates the rules for functions and closures. */
	private void createFunctionRules() {
		// Token -1 is the function name; the optional AND token marks return by reference.
		inState(TOP_LEVEL, IN_METHOD).sequence(ETokenType.FUNCTION).optional(ETokenType.AND)
				.sequence(ETokenType.IDENTIFIER).createNode(EShallowEntityType.METHOD, "function", -1)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).skipBefore(ETokenType.LBRACE)
				.sequence(ETokenType.LBRACE).parseUntil(IN_METHOD).sequence(ETokenType.RBRACE).endNode();
		// Closures are only recognized in the expression state, entered at function or static by
		// the simple statement recognizer. The node starts after the brace and has no name.
		inState(IN_EXPRESSION).optional(ETokenType.STATIC).sequence(EnumSet.of(ETokenType.FUNCTION))
				.skipBefore(EnumSet.of(ETokenType.LBRACE, ETokenType.SEMICOLON)).sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.METHOD, "lambda").parseUntil(IN_METHOD).sequence(ETokenType.RBRACE)
				.endNode();
	}

	/** Creates the rules for statements (at top level and in functions). */
	private void createStatementRules() {
		inState(TOP_LEVEL, IN_METHOD).sequence(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.STATEMENT, "empty statement").endNode();
		// Bare blocks are only recognized inside functions, not at top level.
		inState(IN_METHOD).sequence(ETokenType.LBRACE).createNode(EShallowEntityType.STATEMENT, "block")
				.parseUntil(IN_METHOD).sequence(ETokenType.RBRACE).endNode();
		Set<Object> catchContinuation = Set.of(ETokenType.CATCH, "finally");
		Set<Object> elseContinuation = Set.of(ETokenType.ELSE, "elseif");
		// The two-token "else if" forms one statement that, like if, may be continued by else or
		// elseif.
		completeBracedBlock(inState(TOP_LEVEL, IN_METHOD).sequence(ETokenType.ELSE, ETokenType.IF)
				.createNode(EShallowEntityType.STATEMENT, "else if")
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN), IN_METHOD, elseContinuation);
		completeBracedBlock(inState(TOP_LEVEL, IN_METHOD).sequence(Arrays.asList(ETokenType.IF, "elseif"))
				.createNode(EShallowEntityType.STATEMENT, 0)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN), IN_METHOD, elseContinuation);
		completeBracedBlock(inState(TOP_LEVEL, IN_METHOD)
				.sequence(Arrays.asList(ETokenType.WHILE, ETokenType.FOR, "foreach", ETokenType.SWITCH))
				.createNode(EShallowEntityType.STATEMENT, 0)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN), IN_METHOD, null);
		completeBracedBlock(inState(TOP_LEVEL, IN_METHOD).sequence(Arrays.asList(ETokenType.ELSE, "finally"))
				.createNode(EShallowEntityType.STATEMENT, 0), IN_METHOD, null);
		completeBracedBlock(inState(TOP_LEVEL, IN_METHOD).sequence(EnumSet.of(ETokenType.TRY, ETokenType.CATCH))
				.createNode(EShallowEntityType.STATEMENT, 0).skipNested(ETokenType.LPAREN, ETokenType.RPAREN),
				IN_METHOD, catchContinuation);
		// The body is a single statement; the semicolon after the condition is optional.
		inState(TOP_LEVEL, IN_METHOD).sequence(ETokenType.DO).createNode(EShallowEntityType.STATEMENT, 0)
				.parseOnce(IN_METHOD).sequence(ETokenType.WHILE).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.optional(ETokenType.SEMICOLON).endNode();
		// PHP allows a colon or a semicolon after a label; parentheses are nested so neither ends
		// the label inside them. The label is a META node, and the statements after it are its
		// siblings, not its children.
		inState(IN_METHOD).sequence(ETokenType.CASE)
				.skipToWithNesting(EnumSet.of(ETokenType.COLON, ETokenType.SEMICOLON), ETokenType.LPAREN,
						ETokenType.RPAREN)
				.createNode(EShallowEntityType.META, 0).endNode();
		inState(IN_METHOD).sequence(ETokenType.DEFAULT, EnumSet.of(ETokenType.COLON, ETokenType.SEMICOLON))
				.createNode(EShallowEntityType.META, 0).endNode();
		// The start token is only checked, not consumed, so the sub-recognizer sees the whole
		// statement.
		inState(TOP_LEVEL, IN_METHOD).sequenceBefore(Arrays.asList(ETokenType.ETokenClass.IDENTIFIER,
				ETokenType.ETokenClass.KEYWORD, ETokenType.ETokenClass.LITERAL, ETokenType.ETokenClass.OPERATOR,
				ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.BACKSLASH))
				.subRecognizer(new PhpSimpleStatementRecognizer()).endNode();
	}
}
