package eu.galriro.check.framework.shallowparser.languages.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.KeywordStatementRecognizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.region.Region;

/**
 * Shallow parser for ABAP. Statements end with a dot. REPORT and PROGRAM open a TYPE (subtype "report" or
 * "program") holding the rest of the file; classes (TYPE "class definition" and "class implementation") and
 * interfaces hold sections (META), method declarations (METHOD "method declaration") and attributes; procedures are
 * METHODs of subtype "method implementation", "form", "function" and "module", event blocks are METHODs named and
 * typed after their keyword (e.g. "start-of-selection"). Statements and declarations are typed by their lower-case
 * first keyword (e.g. "if", "loop", "data", "open"); SELECT loops are "select block", assignments "assignment" and
 * method calls "method call".
 */
public class AbapShallowParser extends ShallowParserBase<EAbapParserState> {

	/**
	 * Token types that, following the INCLUDE keyword, show that the statement includes a structure (e.g.
	 * "INCLUDE STRUCTURE s") and not a program.
	 */
	public static final Set<ETokenType> INCLUDE_FILTER_TOKEN_TYPES = Collections
			.unmodifiableSet(EnumSet.of(ETokenType.STRUCTURE));

	/** Any word (identifier or keyword) as name. */
	private static final List<ETokenClass> WORD = Arrays.asList(ETokenClass.IDENTIFIER, ETokenClass.KEYWORD);

	/** Keywords of declarations (attributes outside and statements inside of procedures). */
	private static final List<String> DECLARATIONS = Arrays.asList("data", "class-data", "statics", "constants",
			"field-symbols", "parameters", "select-options", "ranges", "types", "field-groups", "tables", "nodes");

	/** Keywords of event blocks that have no end statement. */
	private static final List<String> EVENTS = Arrays.asList("initialization", "start-of-selection",
			"end-of-selection", "top-of-page", "end-of-page", "load-of-program");

	/** Words following AT in event blocks (as opposed to AT FIRST etc. in loops). */
	private static final List<String> AT_EVENTS = Arrays.asList("selection-screen", "line-selection",
			"user-command");

	/** Words starting a processing block, which ends an event block. */
	private static final List<Object> BLOCK_STARTS = Arrays.asList("form", "module", "function", "class",
			"interface", "method", "initialization", "start-of-selection", "end-of-selection", "top-of-page",
			"end-of-page", "load-of-program");

	/** Matches no token of the scanner, so that the recognizer using it only ends with the tokens. */
	private static final ETokenClass NO_TOKEN = ETokenClass.SYNTHETIC;

	/** Constructor. */
	public AbapShallowParser() {
		super(EAbapParserState.class, EAbapParserState.TOP_LEVEL);
		createTypeRules();
		createProcedureRules();
		createDeclarationRules();
		createBlockRules();
		// Registered last, so in every state it is tried only after all the specific rules and
		// catches any other statement up to its dot.
		inAnyState().subRecognizer(new KeywordStatementRecognizer<>(ETokenType.DOT));
	}

	/** Creates the rules for reports, classes and interfaces and the sections within. */
	private void createTypeRules() {
		for (String keyword : new String[] { "report", "program" }) {
			// The body is parsed in TOP_LEVEL, so classes, forms and events inside a report become
			// its children. NO_TOKEN never matches, so the node closes only at the end of the
			// tokens.
			inState(EAbapParserState.TOP_LEVEL).sequence(keyword, WORD).createNode(EShallowEntityType.TYPE, keyword, 1)
					.skipTo(ETokenType.DOT).parseUntilOrEof(EAbapParserState.TOP_LEVEL).sequence(NO_TOKEN);
		}
		// Registered before the class and interface rules, so a DEFERRED or LOAD declaration
		// becomes a META node instead of opening a type that waits for ENDCLASS.
		inState(EAbapParserState.TOP_LEVEL).sequence(Arrays.asList(ETokenType.CLASS, ETokenType.INTERFACE), WORD)
				.optional("definition").optional(ETokenType.PUBLIC)
				.sequence(Arrays.asList("deferred", "load")).createNode(EShallowEntityType.META, "deferred", 1)
				.skipTo(ETokenType.DOT).endNode();
		createTypeRule(ETokenType.CLASS, "definition", "class definition", "endclass");
		createTypeRule(ETokenType.CLASS, "implementation", "class implementation", "endclass");
		createTypeRule(ETokenType.INTERFACE, null, "interface", "endinterface");
		// The section is named by token 0, the visibility keyword.
		inState(EAbapParserState.IN_TYPE)
				.sequence(EnumSet.of(ETokenType.PUBLIC, ETokenType.PROTECTED, ETokenType.PRIVATE), "section")
				.createNode(EShallowEntityType.META, "section", 0).skipTo(ETokenType.DOT).endNode();
		inState(EAbapParserState.IN_TYPE).sequence(Arrays.asList("methods", "class-methods")).optional(ETokenType.COLON)
				.sequence(WORD).createNode(EShallowEntityType.METHOD, "method declaration", -1).skipTo(ETokenType.DOT)
				.endNode();
	}

	/** Creates the rule for a type started by the keyword (and second word, may be null) up to the end keyword. */
	private void createTypeRule(ETokenType keyword, String secondWord, String subtype, String endKeyword) {
		RecognizerBase<EAbapParserState> recognizer = inState(EAbapParserState.TOP_LEVEL).sequence(keyword, WORD);
		if (secondWord != null) {
			recognizer = recognizer.sequence(secondWord);
		}
		recognizer.createNode(EShallowEntityType.TYPE, subtype, 1).skipTo(ETokenType.DOT)
				.parseUntil(EAbapParserState.IN_TYPE).sequence(endKeyword, ETokenType.DOT).endNode();
	}

	/** Creates the rules for procedures (methods, forms, function modules, dialog modules) and event blocks. */
	private void createProcedureRules() {
		// The mark comes after METHOD, so the name starts at the first word and includes names
		// joined by a tilde, such as interface~method. The rule applies in IN_TYPE and TOP_LEVEL.
		inState(EAbapParserState.IN_TYPE, EAbapParserState.TOP_LEVEL).sequence(ETokenType.METHOD).markStart()
				.sequence(WORD).repeated(ETokenType.TILDE, WORD)
				.createNode(EShallowEntityType.METHOD, "method implementation", new Region(0, -1))
				.skipTo(ETokenType.DOT).parseUntil(EAbapParserState.IN_METHOD).sequence("endmethod", ETokenType.DOT)
				.endNode();
		createProcedureRule("form", "form", "endform");
		// Keywords are given either as token types or as strings, because sequence accepts both.
		createProcedureRule(ETokenType.FUNCTION, "function", "endfunction");
		createProcedureRule(ETokenType.MODULE, "module", "endmodule");

		for (String event : EVENTS) {
			// Event blocks are named and typed by their own keyword, token 0.
			completeEvent(inState(EAbapParserState.TOP_LEVEL).sequence(event).createNode(EShallowEntityType.METHOD,
					event, 0));
		}
		// Only the AT words in AT_EVENTS open an event. AT FIRST, LAST, NEW and END are left to
		// the loop block rule.
		completeEvent(inState(EAbapParserState.TOP_LEVEL).sequence(ETokenType.AT, AT_EVENTS)
				.createNode(EShallowEntityType.METHOD, "at", new int[] { 0, 1 }));
	}

	/** Creates the rule for a procedure started by the keyword and named by the following word. */
	private void createProcedureRule(Object keyword, String subtype, String endKeyword) {
		inState(EAbapParserState.TOP_LEVEL).sequence(keyword, WORD).createNode(EShallowEntityType.METHOD, subtype, 1)
				.skipTo(ETokenType.DOT).parseUntil(EAbapParserState.IN_METHOD).sequence(endKeyword, ETokenType.DOT)
				.endNode();
	}

	/** Completes an event block, which ends before the next processing block or with the file. */
	private static void completeEvent(RecognizerBase<EAbapParserState> recognizer) {
		// parseUntilOrEof lets the last event block run to the end of the file.
		RecognizerBase<EAbapParserState> body = recognizer.skipTo(ETokenType.DOT)
				.parseUntilOrEof(EAbapParserState.IN_METHOD);
		// sequenceBefore does not consume the next block start, so the rule for that block can
		// match it.
		body.sequenceBefore(BLOCK_STARTS).endNode();
		body.sequenceBefore(ETokenType.AT, AT_EVENTS).endNode();
	}

	/**
	 * Creates the rules for declarations, which are attributes (named by the first declared name) outside of
	 * procedures and statements within them (inline declarations such as DATA(x) = 1 are assignments), and for
	 * includes and macros.
	 */
	private void createDeclarationRules() {
		for (String keyword : DECLARATIONS) {
			// The optional colon allows chained declarations (DATA: a, b) and the optional BEGIN
			// OF allows structures.
			inState(EAbapParserState.TOP_LEVEL, EAbapParserState.IN_TYPE).sequence(keyword).optional(ETokenType.COLON)
					.optional("begin", ETokenType.OF).sequence(WORD)
					.createNode(EShallowEntityType.ATTRIBUTE, keyword, -1).skipTo(ETokenType.DOT).endNode();
			// A colon or word must follow without being consumed. DATA(x) = 1 fails this test and
			// falls through to the keyword statement as an assignment.
			inState(EAbapParserState.IN_METHOD).sequence(keyword).sequenceBefore(Arrays.asList(ETokenType.COLON, WORD))
					.createNode(EShallowEntityType.STATEMENT, keyword).skipTo(ETokenType.DOT).endNode();
		}
		inAnyState().sequence(ETokenType.PREPROCESSOR_INCLUDE).createNode(EShallowEntityType.META, "include")
				.skipTo(ETokenType.DOT).endNode();
		// Everything up to END-OF-DEFINITION is skipped, so statements inside a macro are not
		// parsed. The macro is named by token 1.
		inAnyState().sequence(ETokenType.DEFINE, WORD).createNode(EShallowEntityType.META, "define", 1)
				.skipTo("end-of-definition", ETokenType.DOT).endNode();
	}

	/** Creates the rules for block statements (conditions, loops, exceptions and enhancements). */
	private void createBlockRules() {
		List<ETokenType> elseParts = Arrays.asList(ETokenType.ELSEIF, ETokenType.ELSE);
		List<Object> handlers = Arrays.asList(ETokenType.CATCH, "cleanup");
		completeBlock(block(ETokenType.IF), "if", elseParts, "endif");
		completeBlock(block(ETokenType.ELSEIF), "elseif", elseParts, "endif");
		// ELSE continues both IF and ON CHANGE, so either end keyword closes it.
		completeBlock(block(ETokenType.ELSE), "else", null, Arrays.asList("endif", "endon"));
		completeBlock(block("on", "change"), "on change", ETokenType.ELSE, "endon");
		completeBlock(block(ETokenType.CASE), "case", null, "endcase");
		// WHEN has no end keyword. It stops before the next WHEN or ENDCASE and leaves that token
		// to the next WHEN rule or to the end of the CASE.
		block(ETokenType.WHEN).createNode(EShallowEntityType.STATEMENT, "when").skipTo(ETokenType.DOT)
				.parseUntil(EAbapParserState.IN_METHOD).sequenceBefore(Arrays.asList(ETokenType.WHEN, "endcase"))
				.endNode();
		// Registered before the plain CATCH rule, so CATCH SYSTEM_EXCEPTIONS ends with ENDCATCH
		// and is not taken as a TRY handler ending with ENDTRY.
		completeBlock(block(ETokenType.CATCH, ETokenType.SYSTEM_EXCEPTIONS), "catch", null, "endcatch");
		completeBlock(block(ETokenType.TRY), "try", handlers, "endtry");
		completeBlock(block(ETokenType.CATCH), "catch", handlers, "endtry");
		completeBlock(block("cleanup"), "cleanup", null, "endtry");
		completeBlock(block(ETokenType.WHILE), "while", null, "endwhile");
		completeBlock(block("loop"), "loop", null, "endloop");
		completeBlock(block(ETokenType.DO), "do", null, "enddo");
		completeBlock(block("provide"), "provide", null, "endprovide");
		completeBlock(block(ETokenType.AT, Arrays.asList("first", "last", "new", "end")), "at", null, "endat");
		completeBlock(block("enhancement-section"), "enhancement-section", null, "end-enhancement-section");
		completeBlock(block("enhancement"), "enhancement", null, "endenhancement");
		// The precondition looks ahead without consuming. A SELECT that opens no loop falls
		// through to the keyword statement.
		completeBlock(inState(EAbapParserState.TOP_LEVEL, EAbapParserState.IN_METHOD)
				.preCondition(new AbapSelectLoopRecognizer()).sequence(ETokenType.SELECT), "select block", null,
				"endselect");
	}

	/** Returns a rule of the top-level and method states starting with the sequence of terms. */
	private RecognizerBase<EAbapParserState> block(Object... start) {
		// Block statements are not recognized directly in IN_TYPE.
		return inState(EAbapParserState.TOP_LEVEL, EAbapParserState.IN_METHOD).sequence(start);
	}

	/**
	 * Completes a block rule: creates the statement of the subtype, whose body ends before a continuation (may be
	 * null), which continues the statement, or with the end keyword and a dot.
	 */
	private static void completeBlock(RecognizerBase<EAbapParserState> recognizer, String subtype,
			Object continuation, Object end) {
		RecognizerBase<EAbapParserState> body = recognizer.createNode(EShallowEntityType.STATEMENT, subtype)
				.skipTo(ETokenType.DOT).parseUntil(EAbapParserState.IN_METHOD);
		// The continuation is added before the end branch. A null continuation means the block can
		// only be closed by its end keyword.
		if (continuation != null) {
			body.sequenceBefore(continuation).endNodeWithContinuation();
		}
		body.sequence(end, ETokenType.DOT).endNode();
	}
}
