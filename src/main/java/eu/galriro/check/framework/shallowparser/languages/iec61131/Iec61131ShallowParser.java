package eu.galriro.check.framework.shallowparser.languages.iec61131;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.KeywordStatementRecognizer;

import java.util.Arrays;
import java.util.List;

/**
 * Shallow parser for IEC 61131-3 Structured Text. Program organization units (PROGRAM, FUNCTION_BLOCK, FUNCTION,
 * METHOD, ACTION, ALGORITHM) are METHODs named by the following word, TYPE ... END_TYPE is a TYPE, variable sections
 * are META entities of subtype "var" with an ATTRIBUTE per declaration, pragmas in braces META entities "pragma".
 * IF, CASE, FOR, WHILE and REPEAT are STATEMENTs holding their bodies, in which ELSIF, ELSE and case labels are
 * entities of their own; all other statements end with a semicolon. Thus every token belongs to an entity.
 */
public class Iec61131ShallowParser extends ShallowParserBase<EIec61131ParserState> {

	/** Any word (identifier or keyword) as name. */
	private static final List<ETokenClass> WORD = Arrays.asList(ETokenClass.IDENTIFIER, ETokenClass.KEYWORD);

	/** Keywords opening variable sections. */
	private static final List<String> VAR_SECTIONS = Arrays.asList("var", "var_input", "var_output", "var_in_out",
			"var_global", "var_external", "var_temp", "var_stat", "var_inst", "var_config", "var_access");

	/** Tokens opening a nesting within statements. */
	private static final List<ETokenType> OPENING = Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACK);

	/** Tokens closing a nesting within statements. */
	private static final List<ETokenType> CLOSING = Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACK);

	/** Constructor. */
	public Iec61131ShallowParser() {
		// IN_BODY is both the start state and the state of all unit and statement bodies.
		super(EIec61131ParserState.class, EIec61131ParserState.IN_BODY);
		createUnitRule(ETokenType.PROGRAM, "program", "end_program");
		createUnitRule(ETokenType.FUNCTION_BLOCK, "function block", "end_function_block");
		createUnitRule(ETokenType.FUNCTION, "function", "end_function");
		createUnitRule("method", "method", "end_method");
		createUnitRule("action", "action", "end_action");
		createUnitRule(ETokenType.ALGORITHM, "algorithm", "end_algorithm");
		inAnyState().sequence(ETokenType.LBRACE).skipTo(ETokenType.RBRACE)
				.createNode(EShallowEntityType.META, "pragma").endNode();
		// The name is the word after TYPE, and the type body is skipped, not parsed.
		inState(EIec61131ParserState.IN_BODY).sequence("type").createNode(EShallowEntityType.TYPE, "type", 1)
				.skipTo("end_type").optional(ETokenType.SEMICOLON).endNode();

		// Qualifiers such as "VAR CONSTANT" are consumed before the declarations, so they are not
		// taken as a variable.
		inState(EIec61131ParserState.IN_BODY).sequence(VAR_SECTIONS)
				.createNode(EShallowEntityType.META, "var", 0).repeated(Arrays.asList("constant", "retain", "persistent", "non_retain")).parseUntil(EIec61131ParserState.IN_VAR).sequence("end_var")
				.optional(ETokenType.SEMICOLON).endNode();
		// Each declaration runs to its semicolon. For example, "x : INT := 5;" is a variable named
		// x.
		inState(EIec61131ParserState.IN_VAR).sequence(WORD).createNode(EShallowEntityType.ATTRIBUTE, "variable", 0)
				.skipTo(ETokenType.SEMICOLON).endNode();

		// The header up to THEN, OF or DO is skipped; only the body is parsed.
		completeBlock(statement(ETokenType.IF, "if").skipTo(ETokenType.THEN), "end_if");
		completeBlock(statement(ETokenType.CASE, "case").skipTo(ETokenType.OF), "end_case");
		completeBlock(statement(ETokenType.FOR, "for").skipTo(ETokenType.DO), "end_for");
		completeBlock(statement(ETokenType.WHILE, "while").skipTo(ETokenType.DO), "end_while");
		// The body ends at UNTIL, and the condition is skipped up to END_REPEAT.
		statement(ETokenType.REPEAT, "repeat").parseUntil(EIec61131ParserState.IN_BODY).sequence(ETokenType.UNTIL)
				.skipTo("end_repeat").optional(ETokenType.SEMICOLON).endNode();
		// ELSIF and ELSE are entities of their own inside the enclosing body and do not end it.
		statement(ETokenType.ELSEIF, "elsif").skipTo(ETokenType.THEN).endNode();
		statement(ETokenType.ELSE, "else").endNode();

		// ':=' arrives as COLON then EQ. Brackets are skipped, so "a[i] := 1;" matches. A ';'
		// before the colon makes the rule fail.
		inState(EIec61131ParserState.IN_BODY).sequence(WORD)
				.skipBeforeWithNesting(Arrays.asList(ETokenType.COLON, ETokenType.SEMICOLON), OPENING, CLOSING)
				.sequence(ETokenType.COLON, ETokenType.EQ).createNode(EShallowEntityType.STATEMENT, "assignment")
				.skipTo(ETokenType.SEMICOLON).endNode();
		// A case label such as "1, 2:" is everything up to a colon before any semicolon, with
		// brackets and parentheses skipped.
		inState(EIec61131ParserState.IN_BODY)
				.skipBeforeWithNesting(Arrays.asList(ETokenType.COLON, ETokenType.SEMICOLON), OPENING, CLOSING)
				.sequence(ETokenType.COLON).createNode(EShallowEntityType.META, "case label").endNode();
		// Every other statement ends at the next semicolon.
		inAnyState().subRecognizer(new KeywordStatementRecognizer<>(ETokenType.SEMICOLON));
	}

	/** Creates the rule for a program organization unit started by the keyword and ended by the end keyword. */
	private void createUnitRule(Object keyword, String subtype, String endKeyword) {
		// The name is the word after the keyword. An optional return type ": INT", EXTENDS and a
		// comma-separated IMPLEMENTS list may follow before the body.
		inState(EIec61131ParserState.IN_BODY).sequence(keyword, WORD)
				.createNode(EShallowEntityType.METHOD, subtype, 1).optional(ETokenType.COLON, WORD).optional("extends", WORD)
				.optional("implements", WORD).repeated(ETokenType.COMMA, WORD).optional(ETokenType.SEMICOLON).parseUntil(EIec61131ParserState.IN_BODY).sequence(endKeyword)
				.optional(ETokenType.SEMICOLON).endNode();
	}

	/** Returns a rule of the body state that starts with the keyword and creates a statement of the subtype. */
	private RecognizerBase<EIec61131ParserState> statement(ETokenType keyword, String subtype) {
		return inState(EIec61131ParserState.IN_BODY).sequence(keyword).createNode(EShallowEntityType.STATEMENT,
				subtype);
	}

	/** Completes a block statement, whose body ends with the end keyword and an optional semicolon. */
	private static void completeBlock(RecognizerBase<EIec61131ParserState> recognizer, String endKeyword) {
		recognizer.parseUntil(EIec61131ParserState.IN_BODY).sequence(endKeyword).optional(ETokenType.SEMICOLON)
				.endNode();
	}
}
