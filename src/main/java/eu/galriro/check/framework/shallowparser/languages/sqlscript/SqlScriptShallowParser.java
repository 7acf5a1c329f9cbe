package eu.galriro.check.framework.shallowparser.languages.sqlscript;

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
 * Shallow parser for SQLScript. Procedures and functions ([CREATE [OR REPLACE]] PROCEDURE|FUNCTION name ... BEGIN
 * ... END) and anonymous blocks (DO BEGIN ... END) are METHODs; declarations are ATTRIBUTEs of subtype "cursor"
 * (named by the cursor), "handler" or "variable"; IF/ELSEIF/ELSE, WHILE, FOR, LOOP and nested BEGIN blocks are
 * STATEMENTs with their bodies as children; all other statements end with a semicolon and are typed by their
 * lower-case first word (e.g. "select", "exec", "execute") or as "assignment".
 */
public class SqlScriptShallowParser extends ShallowParserBase<ESqlScriptParserState> {

	/** Any word (identifier, quoted identifier or keyword) as name. */
	private static final List<ETokenClass> WORD = Arrays.asList(ETokenClass.IDENTIFIER, ETokenClass.KEYWORD);

	/** Constructor. */
	public SqlScriptShallowParser() {
		super(ESqlScriptParserState.class, ESqlScriptParserState.TOP_LEVEL);
		for (ETokenType keyword : new ETokenType[] { ETokenType.PROCEDURE, ETokenType.FUNCTION }) {
			// CREATE and OR REPLACE are optional. The mark after the keyword starts the node at
			// the name, which may be qualified with dots and may be a keyword, e.g. s.p. The
			// subtype is the lower-case keyword, and the header up to and including BEGIN is
			// skipped.
			completeBlock(inState(ESqlScriptParserState.TOP_LEVEL).optional("create").optional(ETokenType.OR, "replace")
					.sequence(keyword).markStart().sequence(WORD).repeated(ETokenType.DOT, WORD)
					.createNode(EShallowEntityType.METHOD, keyword.name().toLowerCase(Locale.ROOT), new Region(0, -1))
					.skipTo("begin"), null, null);
		}
		// An anonymous block has no name.
		completeBlock(inState(ESqlScriptParserState.TOP_LEVEL).sequence(ETokenType.DO, "begin")
				.createNode(EShallowEntityType.METHOD, "anonymous block"), null, null);

		// The variable rule below also matches the start of the cursor and handler forms (DECLARE
		// CURSOR ..., DECLARE x HANDLER ...); these two are registered before it. Token -1 here is
		// the cursor name.
		inState(ESqlScriptParserState.IN_BLOCK).sequence("declare", "cursor", WORD)
				.createNode(EShallowEntityType.ATTRIBUTE, "cursor", -1).skipTo(ETokenType.SEMICOLON).endNode();
		// A handler has no name.
		inState(ESqlScriptParserState.IN_BLOCK).sequence("declare", WORD, "handler")
				.createNode(EShallowEntityType.ATTRIBUTE, "handler").skipTo(ETokenType.SEMICOLON).endNode();
		inState(ESqlScriptParserState.IN_BLOCK).sequence("declare", WORD)
				.createNode(EShallowEntityType.ATTRIBUTE, "variable", -1).skipTo(ETokenType.SEMICOLON).endNode();

		// IF and ELSEIF bodies end either before ELSEIF or ELSE, which continue the statement, or
		// at END IF. An ELSE body ends only at END IF.
		List<ETokenType> elseParts = Arrays.asList(ETokenType.ELSEIF, ETokenType.ELSE);
		completeBlock(statement(ETokenType.IF, "if").skipTo(ETokenType.THEN), elseParts, ETokenType.IF);
		completeBlock(statement(ETokenType.ELSEIF, "elseif").skipTo(ETokenType.THEN), elseParts, ETokenType.IF);
		completeBlock(statement(ETokenType.ELSE, "else"), null, ETokenType.IF);
		// WHILE and FOR headers run to DO, and their bodies end at END WHILE or END FOR.
		completeBlock(statement(ETokenType.WHILE, "while").skipTo(ETokenType.DO), null, ETokenType.WHILE);
		completeBlock(statement(ETokenType.FOR, "for").skipTo(ETokenType.DO), null, ETokenType.FOR);
		completeBlock(statement("loop", "loop"), null, "loop");
		// A nested BEGIN ends at a plain END.
		completeBlock(statement("begin", "block"), null, null);
		// This rule is registered for every state, so statements outside procedures also end at a
		// semicolon and are typed by their first word.
		inAnyState().subRecognizer(new KeywordStatementRecognizer<>(ETokenType.SEMICOLON));
	}

	/** Returns a rule of the block state that starts with the keyword and creates a statement of the subtype. */
	private RecognizerBase<ESqlScriptParserState> statement(Object keyword, String subtype) {
		return inState(ESqlScriptParserState.IN_BLOCK).sequence(keyword)
				.createNode(EShallowEntityType.STATEMENT, subtype);
	}

	/**
	 * Completes a block, whose body ends before one of the continuations (may be null), which continue the block,
	 * or with END followed by the end keyword (may be null) and an optional semicolon.
	 */
	private static void completeBlock(RecognizerBase<ESqlScriptParserState> recognizer, Object continuations,
			Object endKeyword) {
		RecognizerBase<ESqlScriptParserState> body = recognizer.parseUntil(ESqlScriptParserState.IN_BLOCK);
		// The continuation alternative branches off the body without replacing it, so END remains
		// a second alternative from the same point. sequenceBefore leaves the continuation keyword
		// for the next rule.
		if (continuations != null) {
			body.sequenceBefore(continuations).endNodeWithContinuation();
		}
		body = body.sequence(ETokenType.END);
		if (endKeyword != null) {
			body = body.sequence(endKeyword);
		}
		body.optional(ETokenType.SEMICOLON).endNode();
	}
}
