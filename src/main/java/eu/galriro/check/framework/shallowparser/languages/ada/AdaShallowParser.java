package eu.galriro.check.framework.shallowparser.languages.ada;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.KeywordStatementRecognizer;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.solmerio.lib.commons.region.Region;

/**
 * Shallow parser for Ada. With and use clauses and pragmas are META entities, packages (specifications and bodies)
 * TYPEs "package", type declarations TYPEs "type", procedures and functions METHODs (declarations of subtype
 * "procedure declaration" and "function declaration"), object declarations ATTRIBUTEs "variable". Statements:
 * if/elsif/else (continuing each other), case with its "when" alternatives as children, loops ("while", "for",
 * "loop"), "exit", "declare" and "block" statements, exception parts ("exception" with "when" handlers) and simple
 * statements typed by their lower-case first word or as "assignment" or "method call".
 */
public class AdaShallowParser extends ShallowParserBase<EAdaParserState> {

	/** Any word (identifier or keyword) as name. */
	private static final List<ETokenClass> WORD = Arrays.asList(ETokenClass.IDENTIFIER, ETokenClass.KEYWORD);

	/** Names of subprograms (including operator symbols). */
	private static final List<Object> SUBPROGRAM_NAME = Arrays.asList(ETokenClass.IDENTIFIER, ETokenClass.KEYWORD,
			ETokenType.STRING_LITERAL);

	/** Constructor. */
	public AdaShallowParser() {
		super(EAdaParserState.class, EAdaParserState.IN_DECLARATIONS);
		createDeclarationRules();
		createStatementRules();
		// Registered last, so it is tried only after the specific rules of each state.
		inAnyState().subRecognizer(new KeywordStatementRecognizer<>(ETokenType.SEMICOLON));
	}

	/** Creates the rules for context clauses, packages, subprograms, types and objects. */
	private void createDeclarationRules() {
		for (Object keyword : new Object[] { ETokenType.WITH, ETokenType.USE, "pragma" }) {
			// The node is created after the semicolon has been consumed, so the name region can
			// reach the end of the clause.
			inState(EAdaParserState.IN_DECLARATIONS).sequence(keyword).skipTo(ETokenType.SEMICOLON)
					.createNode(EShallowEntityType.META, keyword.toString().toLowerCase(Locale.ROOT), new Region(1, -2)).endNode();
		}

		// The mark after the optional BODY keeps it out of the name. Dotted child-package names
		// are matched as one name.
		RecognizerBase<EAdaParserState> packageHead = inState(EAdaParserState.IN_DECLARATIONS)
				.sequence(ETokenType.PACKAGE).optional("body").markStart().sequence(WORD)
				.repeated(ETokenType.DOT, WORD);
		// IS NEW (an instantiation) is registered before plain IS, so it is not taken for a
		// package with a body.
		packageHead.sequence(ETokenType.IS, ETokenType.NEW).createNode(EShallowEntityType.META, "instantiation", 0)
				.skipTo(ETokenType.SEMICOLON).endNode();
		RecognizerBase<EAdaParserState> packageBody = packageHead.sequence(ETokenType.IS)
				.createNode(EShallowEntityType.TYPE, "package", new Region(0, -2))
				.parseUntil(EAdaParserState.IN_DECLARATIONS);
		// A package ends at END unless BEGIN comes first, in which case its statements are parsed
		// up to END.
		packageBody.sequence(ETokenType.END).skipTo(ETokenType.SEMICOLON).endNode();
		completeBody(packageBody.sequence("begin"));
		// A head without IS ends at the semicolon as a META node.
		packageHead.skipTo(ETokenType.SEMICOLON).createNode(EShallowEntityType.META, "package", 0).endNode();

		for (ETokenType keyword : new ETokenType[] { ETokenType.PROCEDURE, ETokenType.FUNCTION }) {
			String subtype = keyword.name().toLowerCase(Locale.ROOT);
			// The mark sits after the dotted prefix, so only the last name part is used.
			// skipBeforeWithNesting passes over parameter lists and stops before IS or the
			// semicolon without consuming them.
			RecognizerBase<EAdaParserState> head = inState(EAdaParserState.IN_DECLARATIONS)
					.optional(ETokenType.NOT).optional("overriding").sequence(keyword)
					.repeated(SUBPROGRAM_NAME, ETokenType.DOT).markStart().sequence(SUBPROGRAM_NAME)
					.skipBeforeWithNesting(Arrays.asList(ETokenType.IS, ETokenType.SEMICOLON), ETokenType.LPAREN,
							ETokenType.RPAREN);
			head.sequence(ETokenType.SEMICOLON).createNode(EShallowEntityType.METHOD, subtype + " declaration", 0)
					.endNode();
			// These forms have no body, so they are declarations. They must be registered before
			// the plain IS rule below.
			head.sequence(ETokenType.IS, Arrays.asList(ETokenType.NEW, ETokenType.NULL_LITERAL, ETokenType.LPAREN,
					"separate", "abstract", "renames")).createNode(EShallowEntityType.METHOD, subtype + " declaration", 0).skipTo(ETokenType.SEMICOLON).endNode();
			head.sequence(ETokenType.IS).createNode(EShallowEntityType.METHOD, subtype, 0)
					.subRecognizer(declarationsAndBody());
		}

		RecognizerBase<EAdaParserState> type = inState(EAdaParserState.IN_DECLARATIONS)
				.sequence(Arrays.asList("type", "subtype"), WORD).createNode(EShallowEntityType.TYPE, "type", 1)
				.skipBeforeWithNesting(Arrays.asList(ETokenType.SEMICOLON, "record"), ETokenType.LPAREN,
						ETokenType.RPAREN);
		// A record type holds semicolons, so its body is skipped to END RECORD before the final
		// semicolon. The first branch handles a semicolon directly after RECORD.
		type.sequence("record", ETokenType.SEMICOLON).endNode();
		type.sequence("record").skipTo(ETokenType.END, "record").skipTo(ETokenType.SEMICOLON).endNode();
		type.skipTo(ETokenType.SEMICOLON).endNode();

		// Only identifier lists followed by a colon count as objects. All keyword-led declarations
		// are registered before this rule.
		inState(EAdaParserState.IN_DECLARATIONS).sequence(ETokenType.IDENTIFIER)
				.repeated(ETokenType.COMMA, ETokenType.IDENTIFIER).sequence(ETokenType.COLON)
				.createNode(EShallowEntityType.ATTRIBUTE, "variable", 0).skipTo(ETokenType.SEMICOLON).endNode();
	}

	/** Returns a recognizer for a declarative part, BEGIN and the statements up to END and its semicolon. */
	private RecognizerBase<EAdaParserState> declarationsAndBody() {
		RecognizerBase<EAdaParserState> recognizer = emptyRecognizer();
		// Empty start: used as a sub-recognizer right after a node is created, so the declarations
		// become its children.
		completeBody(recognizer.parseUntil(EAdaParserState.IN_DECLARATIONS).sequence("begin"));
		return recognizer;
	}

	/** Completes a body with its statements up to END (with optional name) and the semicolon. */
	private static void completeBody(RecognizerBase<EAdaParserState> recognizer) {
		// Anything between END and the semicolon, such as the unit name, is skipped.
		recognizer.parseUntil(EAdaParserState.IN_STATEMENTS).sequence(ETokenType.END).skipTo(ETokenType.SEMICOLON)
				.endNode();
	}

	/** Creates the rules for compound and jump statements. */
	private void createStatementRules() {
		List<Object> elseParts = Arrays.asList("elsif", ETokenType.ELSE);
		// The body is parsed from THEN on. ELSIF and ELSE continue the statement, and only END IF
		// closes it.
		completeBlock(statement(ETokenType.IF, "if").skipTo(ETokenType.THEN), elseParts, ETokenType.IF);
		completeBlock(statement("elsif", "elsif").skipTo(ETokenType.THEN), elseParts, ETokenType.IF);
		completeBlock(statement(ETokenType.ELSE, "else"), null, ETokenType.IF);
		completeBlock(statement(ETokenType.CASE, "case").skipTo(ETokenType.IS), null, ETokenType.CASE);
		// Alternatives and exception handlers stop before the next WHEN or END and leave that
		// token to the next rule.
		statement(ETokenType.WHEN, "when").skipTo(ETokenType.EQGT).parseUntil(EAdaParserState.IN_STATEMENTS)
				.sequenceBefore(Arrays.asList(ETokenType.WHEN, ETokenType.END)).endNode();
		// The exception part ends before the END of the enclosing body, which that body then
		// consumes.
		statement("exception", "exception").parseUntil(EAdaParserState.IN_STATEMENTS).sequenceBefore(ETokenType.END)
				.endNode();
		for (Object keyword : new Object[] { ETokenType.WHILE, ETokenType.FOR }) {
			completeBlock(statement(keyword, keyword.toString().toLowerCase(Locale.ROOT)).skipTo("loop"), null, "loop");
		}
		completeBlock(statement("loop", "loop"), null, "loop");
		statement(ETokenType.EXIT, "exit").skipTo(ETokenType.SEMICOLON).endNode();
		// DECLARE has a declarative part before BEGIN. A bare BEGIN becomes a "block".
		statement("declare", "declare").subRecognizer(declarationsAndBody());
		completeBody(statement("begin", "block"));
	}

	/** Returns a rule of the statement state that starts with the keyword (after a label) and creates a statement. */
	private RecognizerBase<EAdaParserState> statement(Object keyword, String subtype) {
		// The optional identifier and colon skip a statement label such as "Outer:".
		return inState(EAdaParserState.IN_STATEMENTS).optional(ETokenType.IDENTIFIER, ETokenType.COLON)
				.sequence(keyword).createNode(EShallowEntityType.STATEMENT, subtype);
	}

	/**
	 * Completes a compound statement, whose statements end before a continuation (may be null), which continues the
	 * statement, or with END, the end keyword, an optional label and the semicolon.
	 */
	private static void completeBlock(RecognizerBase<EAdaParserState> recognizer, Object continuations,
			Object endKeyword) {
		RecognizerBase<EAdaParserState> body = recognizer.parseUntil(EAdaParserState.IN_STATEMENTS);
		if (continuations != null) {
			body.sequenceBefore(continuations).endNodeWithContinuation();
		}
		body.sequence(ETokenType.END, endKeyword).skipTo(ETokenType.SEMICOLON).endNode();
	}
}
