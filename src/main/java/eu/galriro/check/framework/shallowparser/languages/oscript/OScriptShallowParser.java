/*
 * Builds a rule-based shallow parser for OScript by registering recognizers in the constructor:
 * top-level meta statements and object modules first, then features, functions and scripts, then
 * control-flow and call statements. Rules are selected by parser state. A module body is parsed in
 * IN_OBJECT, a script in IN_SCRIPT, and function, branch and loop bodies in IN_FUNCTION, each up
 * to its closing keyword (END, ENDSCRIPT or UNTIL). Statements end at a line break or semicolon,
 * which is why most rules skip to STATEMENT_END_TOKENS. Several recognizers are shared prefixes
 * from which alternative rules branch.
 */
package eu.galriro.check.framework.shallowparser.languages.oscript;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

import java.util.EnumSet;

import org.solmerio.lib.commons.region.Region;

/** Shallow parser for OScript files. */
public class OScriptShallowParser extends ShallowParserBase<EOScriptParserState> {

	/** Token types of variable types. */
	private static final EnumSet<ETokenType> VARIABLE_TYPES = EnumSet.of(ETokenType.BOOLEAN, ETokenType.INTEGER,
			ETokenType.REAL, ETokenType.STRING, ETokenType.OBJECT, ETokenType.ASSOC, ETokenType.LIST, ETokenType.DATE,
			ETokenType.DYNAMIC);

	/** Valid tokens to end a statement. */
	private static final EnumSet<ETokenType> STATEMENT_END_TOKENS = EnumSet.of(ETokenType.EOL, ETokenType.SEMICOLON);

	/**
	 * Token types that can be used as identifiers in OScript: besides the IDENTIFIER token type, keywords and basic
	 * types can also be used as identifiers.
	 */
	private static final EnumSet<ETokenType> OSCRIPT_IDENTIFIERS = EnumSet.of(ETokenType.IDENTIFIER,
			ETokenType.ADDFEATURE, ETokenType.AND, ETokenType.ASSOC, ETokenType.BOOLEAN, ETokenType.BREAK,
			ETokenType.BREAKIF, ETokenType.BY, ETokenType.CASE, ETokenType.CONTINUE, ETokenType.CONTINUEIF,
			ETokenType.DATE, ETokenType.DEFAULT, ETokenType.DEFINE, ETokenType.DO, ETokenType.DOWNTO,
			ETokenType.DYNAMIC, ETokenType.ELSE, ETokenType.ELSEIF, ETokenType.END, ETokenType.ENDIF,
			ETokenType.ENDSCRIPT, ETokenType.FINAL, ETokenType.FOR, ETokenType.FUNCTION, ETokenType.GE,
			ETokenType.GOTO, ETokenType.GT, ETokenType.IF, ETokenType.IFDEF, ETokenType.IFNDEF, ETokenType.IN,
			ETokenType.INHERITS, ETokenType.INTEGER, ETokenType.INTERFACE, ETokenType.LE, ETokenType.LIST,
			ETokenType.LT, ETokenType.NAME, ETokenType.NE, ETokenType.NODEBUG, ETokenType.NONE, ETokenType.NOT,
			ETokenType.OBJECT, ETokenType.OR, ETokenType.OVERRIDE, ETokenType.PACKAGE, ETokenType.PARENT,
			ETokenType.PRIVATE, ETokenType.PUBLIC, ETokenType.REAL, ETokenType.REPEAT, ETokenType.RETURN,
			ETokenType.SCRIPT, ETokenType.SET, ETokenType.STRING, ETokenType.SUPER, ETokenType.SWITCH,
			ETokenType.THEN, ETokenType.THIS, ETokenType.TO, ETokenType.UNDEFINED, ETokenType.UNTIL, ETokenType.USING,
			ETokenType.WHILE);

	public OScriptShallowParser() {
		// Parsing starts in TOP_LEVEL, so only rules registered for TOP_LEVEL or for any state can
		// match the first token of a file.
		super(EOScriptParserState.class, EOScriptParserState.TOP_LEVEL);
		createRulesForTopLevelStatements();
		createRulesForObjectStatements();
		createRulesForStatements();
	}

	private void createRulesForTopLevelStatements() {

		// meta definition without parameter list
		inState(EOScriptParserState.TOP_LEVEL).sequence(ETokenType.PACKAGE).skipTo(STATEMENT_END_TOKENS)
		.createNode(EShallowEntityType.META, 0, new Region(1, -2)).endNode();
		// These meta statements keep the keyword itself (token 0) as the node name and leave the
		// rest of the line unparsed; the package rule instead names its node from a region
		// starting after the PACKAGE keyword.
		inState(EOScriptParserState.TOP_LEVEL)
		.sequence(EnumSet.of(ETokenType.NAME, ETokenType.PARENT, ETokenType.ADDFEATURE)).skipTo(STATEMENT_END_TOKENS)
		.createNode(EShallowEntityType.META, 0).endNode();

		// module/object definition
		RecognizerBase<EOScriptParserState> recognizer = inState(EOScriptParserState.TOP_LEVEL).sequence(
				ETokenType.PUBLIC, ETokenType.OBJECT, ETokenType.IDENTIFIER).markStart()
				.createNode(EShallowEntityType.MODULE, -1);
		// The inheritance clause is optional. The body is parsed in IN_OBJECT up to END, so inside
		// a module only rules registered for IN_OBJECT or for any state apply.
		recognizer.optional(ETokenType.INHERITS, ETokenType.IDENTIFIER).parseUntil(EOScriptParserState.IN_OBJECT)
		.sequence(ETokenType.END).endNode();

		// preprocessor directives
		inAnyState().sequence(ETokenType.PREPROCESSOR_DIRECTIVE).createNode(EShallowEntityType.META, 0).endNode();
	}

	private void createRulesForObjectStatements() {

		// variables, labels and assignments
		RecognizerBase<EOScriptParserState> baseFeatureRecognizer = inAnyState()
				// optional modifiers, variable type and '$' prefix
				.optional(EnumSet.of(ETokenType.OVERRIDE, ETokenType.PUBLIC, ETokenType.PRIVATE), VARIABLE_TYPES,
						ETokenType.DOLLAR).markStart()
				// name
				.sequence(ETokenType.IDENTIFIER);
		// baseFeatureRecognizer stops after a single name; featureRecognizer adds any number of
		// '.name' parts. The label, assignment and declaration rules below branch from the dotted
		// form, and the computed-member assignment branches from the single-name form.
		RecognizerBase<EOScriptParserState> featureRecognizer = baseFeatureRecognizer
				// qualified name parts
				.repeated(ETokenType.DOT, ETokenType.IDENTIFIER);

		// label
		featureRecognizer.sequence(ETokenType.COLON).createNode(EShallowEntityType.STATEMENT, "label")
		.skipTo(STATEMENT_END_TOKENS).endNode();

		// assignments
		featureRecognizer.sequence(ETokenType.EQUAL).skipTo(STATEMENT_END_TOKENS)
		.createNode(EShallowEntityType.STATEMENT, "assignment", 0).endNode();

		// variable declarations
		featureRecognizer.sequence(ETokenType.COMMA).skipTo(STATEMENT_END_TOKENS)
		.createNode(EShallowEntityType.ATTRIBUTE, 0).endNode();
		// A name followed directly by a line end or ';' is a declaration without initializer,
		// while a comma after the name marks a multi-variable declaration whose remaining names
		// are skipped. The modifiers, type and '$' prefix are all optional, so a bare name on its
		// own line also becomes an ATTRIBUTE.
		featureRecognizer.sequence(STATEMENT_END_TOKENS).createNode(EShallowEntityType.ATTRIBUTE, 0).endNode();
		// Matches an assignment through a computed member such as 'obj.(key) = 5'. The nested skip
		// lets inner parentheses appear in the key without ending the match early.
		baseFeatureRecognizer.sequence(ETokenType.DOT, ETokenType.LPAREN)
		.skipToWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN).sequence(ETokenType.EQUAL)
		.createNode(EShallowEntityType.STATEMENT, "assignment", 0).skipTo(STATEMENT_END_TOKENS).endNode();

		// functions
		RecognizerBase<EOScriptParserState> functionRecognizer = inState(EOScriptParserState.TOP_LEVEL,
				EOScriptParserState.IN_OBJECT, EOScriptParserState.IN_SCRIPT).sequence(ETokenType.FUNCTION,
						EnumSet.of(ETokenType.BOOLEAN, ETokenType.INTEGER, ETokenType.REAL, ETokenType.STRING,
								ETokenType.OBJECT, ETokenType.ASSOC, ETokenType.LIST, ETokenType.DATE,
								ETokenType.DYNAMIC, ETokenType.VOID),
						OSCRIPT_IDENTIFIERS, ETokenType.LPAREN).createNode(EShallowEntityType.METHOD, 2);
		// The function keyword, the return type and the name occupy fixed positions, so the node
		// is named from token 2, e.g. 'function Integer add(' gives "add". Keywords listed in
		// OSCRIPT_IDENTIFIERS are accepted as names. The parameter list is skipped to its matching
		// ')', and the body is parsed in IN_FUNCTION until END.
		functionRecognizer.skipToWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN)
		.parseUntil(EOScriptParserState.IN_FUNCTION).sequence(ETokenType.END).endNode();

		// scripts
		RecognizerBase<EOScriptParserState> scriptRecognizer = inState(EOScriptParserState.TOP_LEVEL,
				EOScriptParserState.IN_OBJECT)
				.optional(EnumSet.of(ETokenType.OVERRIDE, ETokenType.PUBLIC, ETokenType.PRIVATE))
				.sequence(ETokenType.SCRIPT, OSCRIPT_IDENTIFIERS).createNode(EShallowEntityType.TYPE, -1);
		// Script bodies use IN_SCRIPT and end with ENDSCRIPT, not END. Functions can appear inside
		// scripts because the function rule includes IN_SCRIPT.
		scriptRecognizer.parseUntil(EOScriptParserState.IN_SCRIPT).sequence(ETokenType.ENDSCRIPT).endNode();
	}

	/**
	 * Apart from the method-call rules, which match in any state, every statement rule here is
	 * limited to TOP_LEVEL, IN_FUNCTION and IN_SCRIPT, so none of them fires directly in a module
	 * body (IN_OBJECT).
	 */
	private void createRulesForStatements() {

		// conditions
		createRulesForConditionStatements();

		// loops
		createRulesForLoopStatements();

		// label
		inState(EOScriptParserState.TOP_LEVEL, EOScriptParserState.IN_FUNCTION, EOScriptParserState.IN_SCRIPT)
		.sequence(ETokenType.IDENTIFIER, ETokenType.COLON).createNode(EShallowEntityType.STATEMENT, "label")
		.optional(STATEMENT_END_TOKENS).endNode();

		// jumps
		inState(EOScriptParserState.TOP_LEVEL, EOScriptParserState.IN_FUNCTION, EOScriptParserState.IN_SCRIPT)
		.sequence(ETokenType.GOTO, ETokenType.IDENTIFIER).createNode(EShallowEntityType.STATEMENT, -1)
		.optional(STATEMENT_END_TOKENS).endNode();

		// returns / breaks / continues
		inState(EOScriptParserState.TOP_LEVEL, EOScriptParserState.IN_FUNCTION, EOScriptParserState.IN_SCRIPT)
		.sequence(EnumSet.of(ETokenType.RETURN, ETokenType.BREAK, ETokenType.CONTINUE, ETokenType.BREAKIF,
				ETokenType.CONTINUEIF)).createNode(EShallowEntityType.STATEMENT, 0)
		.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).skipTo(STATEMENT_END_TOKENS).endNode();

		// simple method calls
		inAnyState().sequence(ETokenType.IDENTIFIER).repeated(ETokenType.DOT, ETokenType.IDENTIFIER)
		.sequence(ETokenType.LPAREN).createNode(EShallowEntityType.STATEMENT, "method call", new Region(0, -2))
		.skipTo(STATEMENT_END_TOKENS).endNode();
		// Handles calls that begin with '.' or '$', e.g. '$Util.Run(' or '.helper('. The name
		// region is the same as in the previous rule, and the rest of the line is skipped.
		inAnyState().sequence(EnumSet.of(ETokenType.DOT, ETokenType.DOLLAR)).sequence(ETokenType.IDENTIFIER)
		.repeated(ETokenType.DOT, ETokenType.IDENTIFIER).sequence(ETokenType.LPAREN)
		.createNode(EShallowEntityType.STATEMENT, "method call", new Region(0, -2)).skipTo(STATEMENT_END_TOKENS)
		.endNode();
	}

	/**
	 * Switch, case and default bodies are all parsed in IN_FUNCTION, which is why the case and
	 * default rules, registered for that state, match inside a switch body. Each of these bodies
	 * must end with its own END. A case node is named from its first two tokens, the keyword and
	 * the first value token.
	 */
	private void createRulesForConditionStatements() {
		// IF, ELSE and ELSEIF share one rule builder; only ELSE differs in how its branch is
		// closed.
		createIfRules(ETokenType.IF);
		createIfRules(ETokenType.ELSE);
		createIfRules(ETokenType.ELSEIF);

		// switches
		inState(EOScriptParserState.TOP_LEVEL, EOScriptParserState.IN_FUNCTION, EOScriptParserState.IN_SCRIPT)
		.sequence(ETokenType.SWITCH).createNode(EShallowEntityType.STATEMENT, 0)
		.skipToWithNesting(STATEMENT_END_TOKENS, ETokenType.LPAREN, ETokenType.RPAREN)
		.parseUntil(EOScriptParserState.IN_FUNCTION).sequence(ETokenType.END).endNode();

		// case statements
		inState(EOScriptParserState.TOP_LEVEL, EOScriptParserState.IN_FUNCTION, EOScriptParserState.IN_SCRIPT)
		.sequence(ETokenType.CASE).skipToWithNesting(STATEMENT_END_TOKENS, ETokenType.LPAREN, ETokenType.RPAREN)
		.createNode(EShallowEntityType.META, new int[] { 0, 1 }).parseUntil(EOScriptParserState.IN_FUNCTION)
		.sequence(ETokenType.END).endNode();

		// default statements
		inState(EOScriptParserState.TOP_LEVEL, EOScriptParserState.IN_FUNCTION, EOScriptParserState.IN_SCRIPT)
		.sequence(ETokenType.DEFAULT, STATEMENT_END_TOKENS).createNode(EShallowEntityType.META, 0)
		.parseUntil(EOScriptParserState.IN_FUNCTION).sequence(ETokenType.END).endNode();
	}

	/**
	 * The condition is skipped to the statement end, with nesting on parentheses, so a terminator
	 * inside parentheses does not end the condition.
	 */
	private void createIfRules(ETokenType conditionToken) {
		RecognizerBase<EOScriptParserState> ifRecognizer = inState(EOScriptParserState.TOP_LEVEL,
				EOScriptParserState.IN_FUNCTION, EOScriptParserState.IN_SCRIPT)
				.sequence(conditionToken)

				// skip the condition up to the end of the statement. Beyond this point, we only
				// recognize the bodies of the if-elseif-else blocks.
				.skipToWithNesting(STATEMENT_END_TOKENS, ETokenType.LPAREN, ETokenType.RPAREN)
				.createNode(EShallowEntityType.STATEMENT, 0)
				.parseUntil(EOScriptParserState.IN_FUNCTION);
		// For 'if a EOL ... elseif b EOL ... else EOL ... end', three STATEMENT nodes are built.
		// The if and elseif branches end with continuation before the next keyword, and only the
		// else branch consumes END. An if with no further branch takes the second alternative and
		// consumes END itself.
		if (conditionToken == ETokenType.ELSE) {
			// this closes the else-branch
			ifRecognizer.sequence(ETokenType.END).endNode();
		} else {
			// this only closes the if-branch if followed by another branch and does not consume
			// the following keyword, so that the next match starts with the same token.
			ifRecognizer.sequenceBefore(EnumSet.of(ETokenType.ELSE, ETokenType.ELSEIF)).endNodeWithContinuation();

			// closes the if-branch if it is ended here
			ifRecognizer.sequence(ETokenType.END).endNode();
		}
	}

	/**
	 * A repeat loop has no END: its body stops at UNTIL, and the parenthesized condition after
	 * UNTIL belongs to the same node.
	 */
	private void createRulesForLoopStatements() {

		// while
		inState(EOScriptParserState.TOP_LEVEL, EOScriptParserState.IN_FUNCTION, EOScriptParserState.IN_SCRIPT)
		.sequence(ETokenType.WHILE).createNode(EShallowEntityType.STATEMENT, 0)
		.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).parseUntil(EOScriptParserState.IN_FUNCTION)
		.sequence(ETokenType.END).endNode();

		// repeat/until
		inState(EOScriptParserState.TOP_LEVEL, EOScriptParserState.IN_FUNCTION, EOScriptParserState.IN_SCRIPT)
		.sequence(ETokenType.REPEAT).createNode(EShallowEntityType.STATEMENT, 0)
		.parseUntil(EOScriptParserState.IN_FUNCTION).sequence(ETokenType.UNTIL)
		.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).endNode();

		// Shared prefix for both for-loops. An IDENTIFIER right after FOR selects the foreach
		// form, whose header is skipped to the end of the line. Otherwise a parenthesized header
		// is skipped with nesting. Both forms then parse the body until END.
		RecognizerBase<EOScriptParserState> forRecognizer = inState(EOScriptParserState.TOP_LEVEL,
				EOScriptParserState.IN_FUNCTION, EOScriptParserState.IN_SCRIPT).sequence(ETokenType.FOR).markStart();

		// foreach loop
		forRecognizer.sequence(ETokenType.IDENTIFIER).createNode(EShallowEntityType.STATEMENT, -2)
				// skip expression
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).skipTo(STATEMENT_END_TOKENS)
				.parseUntil(EOScriptParserState.IN_FUNCTION).sequence(ETokenType.END).endNode();

		// simple for loop
		forRecognizer.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).createNode(EShallowEntityType.STATEMENT, -3)
		.parseUntil(EOScriptParserState.IN_FUNCTION).sequence(ETokenType.END).endNode();
	}
}
