package eu.galriro.check.framework.shallowparser.languages.cobol;

import eu.galriro.check.framework.postprocessor.cobol.SectionParagraphToMethodProcessor;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.region.Region;

/**
 * shallow parser implementation for COBOL
 */
@SuppressWarnings("restriction")
public class CobolShallowParser extends ShallowParserBase<ECobolParserState> {

	/** number, float or identifier */
	private static final EnumSet<ETokenType> IDENTIFIER_AND_NUMERIC_LITERALS = EnumSet
			.of(ETokenType.IDENTIFIER, ETokenType.INTEGER_LITERAL, ETokenType.FLOATING_POINT_LITERAL);
	/** All types of literals and identifiers */
	private static final EnumSet<ETokenType> IDENTIFIER_AND_LITERALS = EnumSet.of(ETokenType.IDENTIFIER,
			ETokenType.INTEGER_LITERAL, ETokenType.FLOATING_POINT_LITERAL, ETokenType.STRING_LITERAL);

	/** All token types that can appear in arithmetic expressions */
	private static final EnumSet<ETokenType> IDENTIFIER_LITERALS_AND_ZERO = EnumSet.of(ETokenType.IDENTIFIER,
			ETokenType.INTEGER_LITERAL, ETokenType.FLOATING_POINT_LITERAL, ETokenType.STRING_LITERAL, ETokenType.ZERO);

	/** Tokens that appear in conditions, but not in arithmetic expressions */
	public static final EnumSet<ETokenType> CONDITION_OPERATOR_TOKENS = EnumSet.of(ETokenType.LT, ETokenType.GT,
			ETokenType.EQ, ETokenType.TO, ETokenType.IS, ETokenType.NOT, ETokenType.COMMA);

	/** Cobol build in keyword */
	public static final String SECTION_SUBTYPE_NAME = "section";

	/** Cobol build in keyword */
	public static final String PARAGRAPH_SUBTYPE_NAME = "paragraph";

	/** Constructor */
	public CobolShallowParser() {
		// Parsing starts in TOP_LEVEL. Program rules switch to IN_DIVISION, and statement bodies
		// are parsed in IN_STATEMENT.
		super(ECobolParserState.class, ECobolParserState.TOP_LEVEL);

		createTopLevelRules();
	}

	/** Creates top level rules of the Cobol language. */
	private void createTopLevelRules() {

		// ID is accepted in place of IDENTIFICATION. The rule is registered both at top level and
		// in IN_DIVISION, the state in which program contents are parsed.
		createRuleForDivision(ECobolParserState.TOP_LEVEL, EnumSet.of(ETokenType.ID, ETokenType.IDENTIFICATION));
		createRuleForDivision(ECobolParserState.IN_DIVISION, EnumSet.of(ETokenType.ID, ETokenType.IDENTIFICATION));

		createRuleForProgramType(ETokenType.PROGRAM_ID, EShallowEntityType.MODULE, ETokenType.PROGRAM, true);
		createRuleForProgramType(ETokenType.CLASS_ID, EShallowEntityType.TYPE, ETokenType.CLASS, true);
		createRuleForProgramType(ETokenType.METHOD_ID, EShallowEntityType.METHOD, ETokenType.METHOD, true);
		createRuleForProgramType(ETokenType.FUNCTION_ID, EShallowEntityType.METHOD, ETokenType.FUNCTION, true);
		createRuleForProgramType(ETokenType.OBJECT, EShallowEntityType.TYPE, ETokenType.OBJECT, false);
		createRuleForProgramType(ETokenType.FACTORY, EShallowEntityType.TYPE, ETokenType.FACTORY, false);

		createRulesForEnvironmentDivision();
		createRulesForDataDivision();
		createRulesForProcedureDivision();
	}

	/**
	 * Creates a rule that detects a program of a specific type.
	 * 
	 * @param startType
	 *            the token name that starts the program
	 * @param entityType
	 *            the {@link EShallowEntityType} of the program
	 * @param endType
	 *            the token that ends the program
	 * @param canIncludeEndIdentifier
	 *            if the end statement can include an identifier (e.g.
	 *            CLASS-ID)
	 */
	private void createRuleForProgramType(ETokenType startType, EShallowEntityType entityType, ETokenType endType,
			boolean canIncludeEndIdentifier) {
		// Program headers match in any state, so a header inside another program's body is
		// recognized as well.
		RecognizerBase<ECobolParserState> recognizer = inAnyState().sequence(startType, ETokenType.DOT);

		if (canIncludeEndIdentifier) {
			recognizer = recognizer.sequence(EnumSet.of(ETokenType.IDENTIFIER, ETokenType.STRING_LITERAL));
			// PROGRAM-ID may carry [IS] RECURSIVE|COMMON|INITIAL. Everything after that, up to the
			// period, is skipped.
			if (startType == ETokenType.PROGRAM_ID) {
				recognizer = recognizer.optional(ETokenType.IS)
						.optional(EnumSet.of(ETokenType.RECURSIVE, ETokenType.COMMON, ETokenType.INITIAL))
						.skipTo(ETokenType.DOT);
			} else if (startType == ETokenType.CLASS_ID) {
				// CLASS-ID takes an optional INHERITS clause with a single parent name and must
				// then end with a period.
				recognizer = recognizer.optional(ETokenType.INHERITS, ETokenType.IDENTIFIER).sequence(ETokenType.DOT);
			} else {
				recognizer = recognizer.sequence(ETokenType.DOT);
			}

			// Index 2 is the identifier or literal after "X-ID .". Contents are parsed in
			// IN_DIVISION until the END line or end of file, so a program without an END line
			// still yields a node.
			recognizer = recognizer.createNode(entityType, 2).parseUntilOrEof(ECobolParserState.IN_DIVISION);
		} else {
			// OBJECT and FACTORY carry no name token, so the keyword itself (index 0) describes
			// the node.
			recognizer = recognizer.createNode(entityType, 0).parseUntilOrEof(ECobolParserState.IN_DIVISION);
		}

		// "END <type> ." is always accepted. The form with a trailing name is accepted only for
		// the ID headers.
		recognizer.sequence(ETokenType.END, endType, ETokenType.DOT).endNode();
		if (canIncludeEndIdentifier) {
			recognizer.sequence(ETokenType.END, endType, ETokenType.IDENTIFIER, ETokenType.DOT).endNode();
		}
	}

	/** Creates a rule for a division header in the given state */
	private void createRuleForDivision(ECobolParserState state, Object division) {
		// Division header: token 1 (DIVISION) is the subtype and token 0 the name. Anything up to
		// the period is skipped.
		inState(state).sequence(division, ETokenType.DIVISION).createNode(EShallowEntityType.META, 1, 0)
				.skipTo(ETokenType.DOT).endNode();
	}

	/** Creates rules for the Environment Division */
	private void createRulesForEnvironmentDivision() {
		createRuleForDivision(ECobolParserState.IN_DIVISION, ETokenType.ENVIRONMENT);
		// Tokens that can follow after an environment division with content
		inState(ECobolParserState.IN_DIVISION).sequence(EnumSet.of(ETokenType.REPOSITORY, ETokenType.SPECIAL_NAMES,
				ETokenType.SYMBOLIC, ETokenType.FILE_CONTROL, ETokenType.I_O_CONTROL)).createNode(EShallowEntityType.META,
						0).skipTo(ETokenType.DOT).endNode();
		// Region(0, 1) takes tokens 0 to 1, both keywords, as the name.
		inState(ECobolParserState.IN_DIVISION).sequence(ETokenType.CONFIGURATION, ETokenType.SECTION)
				.createNode(EShallowEntityType.META, new Region(0, 1)).skipTo(ETokenType.DOT).endNode();
		// The name is the computer name after the period (index 2).
		inState(ECobolParserState.IN_DIVISION).sequence(
				EnumSet.of(ETokenType.SOURCE_COMPUTER, ETokenType.OBJECT_COMPUTER), ETokenType.DOT, ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.META, 0, 2).skipTo(ETokenType.DOT).endNode();
		inState(ECobolParserState.IN_DIVISION).sequence(EnumSet.of(ETokenType.FUNCTION, ETokenType.INTERFACE,
				ETokenType.PROGRAM, ETokenType.PROPERTY, ETokenType.DELEGATE, ETokenType.ENUM), ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.META, 0, 1).skipTo(ETokenType.DOT).endNode();
		inState(ECobolParserState.IN_DIVISION)
				.sequence(ETokenType.CLASS, ETokenType.IDENTIFIER, EnumSet.of(ETokenType.AS, ETokenType.IS))
				.createNode(EShallowEntityType.META, 0, 1).skipTo(ETokenType.DOT).endNode();
		inState(ECobolParserState.IN_DIVISION).sequence(ETokenType.ALPHABET, ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.META, 0, 1).skipTo(ETokenType.DOT).endNode();
		inState(ECobolParserState.IN_DIVISION).sequence(ETokenType.CURRENCY).optional(ETokenType.SIGN)
				.optional(ETokenType.IS).sequence(ETokenType.STRING_LITERAL).createNode(EShallowEntityType.META, 0, 3)
				.skipTo(ETokenType.DOT).endNode();
		// The name is the fixed string "comma", not a token.
		inState(ECobolParserState.IN_DIVISION).sequence(ETokenType.DECIMAL_POINT).createNode(EShallowEntityType.META, 0, "comma")
			.skipTo(ETokenType.DOT).endNode();
		inState(ECobolParserState.IN_DIVISION).sequence(ETokenType.XML_SCHEMA, ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.META, 0, 1).skipTo(ETokenType.DOT).endNode();
		// Ends right after the period. Entries such as SELECT follow as separate nodes.
		inState(ECobolParserState.IN_DIVISION)
				.sequence(ETokenType.INPUT_OUTPUT, ETokenType.SECTION, ETokenType.DOT)
				.createNode(EShallowEntityType.META, 0).endNode();
		// markStart moves the base of the token indices to the file name, so index 0 is the file
		// name whether or not OPTIONAL is present.
		inState(ECobolParserState.IN_DIVISION).sequence(ETokenType.SELECT).optional(ETokenType.OPTIONAL).markStart()
				.sequence(ETokenType.IDENTIFIER).createNode(EShallowEntityType.STATEMENT, "select", 0).skipTo(ETokenType.DOT).endNode();
		inState(ECobolParserState.IN_DIVISION).sequence(EnumSet.of(ETokenType.RERUN, ETokenType.SAME))
				.createNode(EShallowEntityType.META, 0).endNode();
		inState(ECobolParserState.IN_DIVISION).sequence(ETokenType.MULTIPLE, ETokenType.FILE)
				.createNode(EShallowEntityType.META, new Region(0, 1)).endNode();
		inState(ECobolParserState.IN_DIVISION).sequence(ETokenType.APPLY, ETokenType.WRITE_ONLY)
				.createNode(EShallowEntityType.META, 0).endNode();
	}

	/** Creates rules for the Data Division */
	private void createRulesForDataDivision() {
		createRuleForDivision(ECobolParserState.IN_DIVISION, ETokenType.DATA);

		inState(ECobolParserState.IN_DIVISION).sequence(EnumSet.of(ETokenType.FILE, ETokenType.WORKING_STORAGE,
				ETokenType.LOCAL_STORAGE, ETokenType.LINKAGE, ETokenType.REPORT, ETokenType.SCREEN), ETokenType.SECTION)
				.createNode(EShallowEntityType.META, 0, 1).endNode();
		// The FD/SD entry spans up to its period. The name is the file name at index 1.
		inState(ECobolParserState.IN_DIVISION)
				.sequence(EnumSet.of(ETokenType.FD, ETokenType.SD), ETokenType.IDENTIFIER).skipTo(ETokenType.DOT)
				.createNode(EShallowEntityType.META, 0, 1).endNode();
		// Data item: level number followed by FILLER or a name. Index 1 (the name or FILLER)
		// describes the node.
		RecognizerBase<ECobolParserState> variableRecognizer = inState(ECobolParserState.IN_DIVISION)
				.sequence(ETokenType.INTEGER_LITERAL, EnumSet.of(ETokenType.FILLER, ETokenType.IDENTIFIER))
				.createNode(EShallowEntityType.ATTRIBUTE, 1);
		// A PICTURE_CLAUSE token right after the name ends the node there. Otherwise the item runs
		// to its period.
		variableRecognizer.sequence(ETokenType.PICTURE_CLAUSE).endNode();
		variableRecognizer.skipTo(ETokenType.DOT).endNode();
		// COPY names its member by identifier or string literal. The node ends after that token.
		inState(ECobolParserState.IN_DIVISION).sequence(ETokenType.COPY,
				EnumSet.of(ETokenType.IDENTIFIER, ETokenType.STRING_LITERAL))
				.createNode(EShallowEntityType.META, 0).endNode();
	}

	/** Creates rules for the Procedure Division */
	private void createRulesForProcedureDivision() {
		createRuleForDivision(ECobolParserState.IN_DIVISION, ETokenType.PROCEDURE);

		createSimpleStatementRules();
		createConditionRules();
		createLoopStatementRules();
		createRulesForFileIOStatements();
		createRulesForCompilerDirectiveStatements();

		// Sort statement
		RecognizerBase<ECobolParserState> sortRecognizer = inState(ECobolParserState.IN_DIVISION,
				ECobolParserState.IN_STATEMENT).sequence(ETokenType.SORT, ETokenType.IDENTIFIER)
						.createNode(EShallowEntityType.STATEMENT, 0)
						.skipTo(EnumSet.of(ETokenType.USING, ETokenType.INPUT));
		// After USING or INPUT, either GIVING followed by a file, or OUTPUT PROCEDURE [IS]
		// followed by a name.
		sortRecognizer.skipTo(ETokenType.GIVING, ETokenType.IDENTIFIER).endNode();
		sortRecognizer.skipTo(ETokenType.OUTPUT, ETokenType.PROCEDURE).optional(ETokenType.IS)
				.sequence(ETokenType.IDENTIFIER).endNode();
		// Merge statement
		inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT)
				.sequence(ETokenType.MERGE, ETokenType.IDENTIFIER).createNode(EShallowEntityType.STATEMENT, 0)
				.skipTo(ETokenType.USING, ETokenType.IDENTIFIER).repeated(ETokenType.IDENTIFIER)
				.skipTo(EnumSet.of(ETokenType.OUTPUT, ETokenType.GIVING)).endNode();

		// Paragraph and section
		inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT)
				.sequence(ETokenType.IDENTIFIER, ETokenType.DOT)
				.preCondition(new ParagraphRecognizer()).createNode(EShallowEntityType.STATEMENT, PARAGRAPH_SUBTYPE_NAME, 0)
				.endNode();
		// Paragraph and section nodes end right after their period, so the statements that follow
		// become siblings, not children. parseTopLevel passes this flat list to
		// SectionParagraphToMethodProcessor.
		inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT)
				.sequence(ETokenType.IDENTIFIER, ETokenType.SECTION, ETokenType.DOT)
				.createNode(EShallowEntityType.STATEMENT, SECTION_SUBTYPE_NAME, 0).endNode();

		// exec sql
		completeRule(
				inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT).sequence(ETokenType.EXEC)
						.createNode(EShallowEntityType.STATEMENT, 0),
				ETokenType.END_EXEC, EStatementEndType.SCOPE);
	}

	/**
	 * Create a rule framing a single word statement (except trailing dot).
	 */
	private void createSingleStatementRules(Object statement, EShallowEntityType entityType,
			Object subType) {
		// The node ends before a period or directly after the keyword. subType may be a token
		// index or a fixed label.
		completeRule(inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT).sequence(statement)
				.createNode(entityType, subType), null, EStatementEndType.SIMPLE);
	}

	/** Creates the compiler directive statement */
	private void createRulesForCompilerDirectiveStatements() {
		createSingleStatementRules(ETokenType.EJECT, EShallowEntityType.STATEMENT, 0);
	}

	/** Creates file I/O statements rules */
	private void createRulesForFileIOStatements() {
		// Open statement
		inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT).sequence(ETokenType.OPEN)
				.createNode(EShallowEntityType.STATEMENT, 0)
				.repeated(EnumSet.of(ETokenType.INPUT, ETokenType.OUTPUT, ETokenType.I_O, ETokenType.EXTEND),
						ETokenType.IDENTIFIER)
				.skipTo(ETokenType.DOT).endNode();
		// Close statement
		inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT).sequence(ETokenType.CLOSE)
				.createNode(EShallowEntityType.STATEMENT, 0).repeated(IDENTIFIER_AND_LITERALS).endNode();

		createWriteStatementRules();
		createReadStatementRules();

		// Rewrite statement
		inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT)
				.sequence(EnumSet.of(ETokenType.REWRITE, ETokenType.DELETE, ETokenType.START), ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.STATEMENT, 0, 1).parseUntil(ECobolParserState.IN_STATEMENT)
				.sequence(EnumSet.of(ETokenType.END_REWRITE, ETokenType.END_DELETE, ETokenType.END_START, ETokenType.DOT))
				.endNode();
	}

	/** Creates a rule for read statement */
	private void createReadStatementRules() {
		// Base rule is: READ filename [ NEXT | [PREVIOUS ] RECORD ] ...
		RecognizerBase<ECobolParserState> readRecognizer = inState(ECobolParserState.IN_DIVISION,
				ECobolParserState.IN_STATEMENT).sequence(ETokenType.READ, ETokenType.IDENTIFIER)
						.createNode(EShallowEntityType.STATEMENT, 0, 1)
						.skipAny(EnumSet.of(ETokenType.NEXT, ETokenType.PREVIOUS, ETokenType.RECORD));

		// READ filename INTO variable [WITH ...] ...
		RecognizerBase<ECobolParserState> intoRecognizer = readRecognizer.sequence(ETokenType.INTO,
				ETokenType.IDENTIFIER).skipAny(EnumSet.of(ETokenType.WITH, ETokenType.KEPT, ETokenType.NO,
						ETokenType.LOCK, ETokenType.WAIT, ETokenType.IGNORE));

		// READ filename [WITH ...] KEY IS variable...
		RecognizerBase<ECobolParserState> readWithKeyRecognizer = readRecognizer.skipAny(EnumSet.of(ETokenType.WITH,
				ETokenType.KEPT, ETokenType.NO, ETokenType.LOCK, ETokenType.WAIT, ETokenType.IGNORE))
				.sequence(ETokenType.KEY).optional(ETokenType.IS).sequence(ETokenType.IDENTIFIER);

		// READ filename INTO variable KEY IS variable
		RecognizerBase<ECobolParserState> intoWithKeyRecognizer = intoRecognizer.sequence(
				ETokenType.KEY).optional(ETokenType.IS).sequence(ETokenType.IDENTIFIER);

		// Reassigned only after the INTO and KEY branches were taken from the original recognizer,
		// so this lock-option skip applies only to the plain READ form.
		readRecognizer = readRecognizer.skipAny(
				EnumSet.of(ETokenType.WITH, ETokenType.KEPT, ETokenType.NO, ETokenType.LOCK, ETokenType.WAIT));

		// READ forms are completed from the longest (INTO plus KEY) to the shortest. Keep this
		// order when adding a form.
		completeReadImperativeRule(intoWithKeyRecognizer);
		completeReadImperativeRule(readWithKeyRecognizer);
		completeReadImperativeRule(intoRecognizer);
		completeReadImperativeRule(readRecognizer);

		completeRule(intoRecognizer, null, EStatementEndType.SIMPLE);
		completeRule(readRecognizer, null, EStatementEndType.SIMPLE);
	}

	/**
	 * Creates the imperative rule for read statement
	 * 
	 * @param recognizer
	 *            The base recognizer of the basic read statement
	 */
	private void completeReadImperativeRule(RecognizerBase<ECobolParserState> recognizer) {
		// One clause: [NOT] [AT] END followed by exactly one nested statement.
		RecognizerBase<ECobolParserState> subRecognizer = emptyRecognizer();
		subRecognizer.optional(ETokenType.NOT).optional(ETokenType.AT).sequence(ETokenType.END)
				.parseOnce(ECobolParserState.IN_STATEMENT);

		// AT END and INVALID KEY clauses are chained separately, so within one match a READ
		// carries clauses of only one kind.
		completeRuleWithConditionalClause(recognizer, subRecognizer, ETokenType.END_READ);
		completeRuleWithConditionalClause(recognizer, getNotInvalidKeyClauseSubRecognizer(), ETokenType.END_READ);
		completeRule(recognizer, null, EStatementEndType.SIMPLE);
	}

	/** Creates a rule for the write statement */
	private void createWriteStatementRules() {
		// write statement: WRITE recordname
		RecognizerBase<ECobolParserState> writeRecognizer = inState(ECobolParserState.IN_DIVISION,
				ECobolParserState.IN_STATEMENT).sequence(ETokenType.WRITE,
						EnumSet.of(ETokenType.IDENTIFIER, ETokenType.FLOATING_POINT_LITERAL))
								.createNode(EShallowEntityType.STATEMENT, 0, 1)
								.optional(ETokenType.FROM, ETokenType.IDENTIFIER);

		// WRITE record_name [{integer | identifer} {LINE | LINES}]
		RecognizerBase<ECobolParserState> withAdvancingRecognizer = writeRecognizer.skipAny(EnumSet.of(
				ETokenType.BEFORE, ETokenType.AFTER, ETokenType.ADVANCING, ETokenType.POSITIONING))
				.sequence(EnumSet.of(ETokenType.IDENTIFIER, ETokenType.INTEGER_LITERAL, ETokenType.PAGE,
				ETokenType.TAB, ETokenType.FORMFEED))
				.optional(EnumSet.of(ETokenType.LINE, ETokenType.LINES));

		// Clause: [NOT] [AT] EOP|END-OF-PAGE followed by exactly one nested statement.
		RecognizerBase<ECobolParserState> notAtRecognizer = emptyRecognizer();
		notAtRecognizer.optional(ETokenType.NOT).optional(ETokenType.AT)
				.sequence(EnumSet.of(ETokenType.EOP, ETokenType.END_OF_PAGE)).parseOnce(ECobolParserState.IN_STATEMENT);
		// EOP and END-OF-PAGE clauses attach only after an ADVANCING or positioning phrase.
		// INVALID KEY attaches only to the form without one.
		completeRuleWithConditionalClause(withAdvancingRecognizer, notAtRecognizer, ETokenType.END_WRITE);
		completeRuleWithConditionalClause(writeRecognizer, getNotInvalidKeyClauseSubRecognizer(), ETokenType.END_WRITE);
		// The advancing form may also end without any clause.
		completeRule(withAdvancingRecognizer, null, EStatementEndType.SIMPLE);
		completeRule(writeRecognizer, null, EStatementEndType.SIMPLE);
	}

	/**
	 * Creates a Sub recognizer for the Not invalid key clause
	 * 
	 * @return The not invalid key sub recognizer
	 */
	private RecognizerBase<ECobolParserState> getNotInvalidKeyClauseSubRecognizer() {
		// Clause: [NOT] INVALID [KEY] followed by exactly one nested statement. Each call builds a
		// new recognizer, so every statement rule gets its own instance.
		RecognizerBase<ECobolParserState> recognizer = emptyRecognizer();
		recognizer.optional(ETokenType.NOT).sequence(ETokenType.INVALID).optional(ETokenType.KEY)
				.parseOnce(ECobolParserState.IN_STATEMENT);
		return recognizer;
	}

	/**
	 * Completes the given base recognizer with the given conditional clause
	 * sub-recognizer. This will allow duplicate event clauses.
	 * 
	 * @param recognizer
	 *            The base recognizer to complete
	 * @param subRecognizer
	 *            The Sub-recognizer representing one conditional clause
	 *            (triggered e.g. by "NOT")
	 * @param endTokenType
	 *            The statement end token (e.g. END-WRITE)
	 */
	private static void completeRuleWithConditionalClause(RecognizerBase<ECobolParserState> recognizer,
			RecognizerBase<ECobolParserState> subRecognizer, ETokenType endTokenType) {
		// The same clause recognizer is chained up to three times, so a statement may carry one,
		// two or three conditional clauses, including the same clause twice (for example AT END
		// followed by NOT AT END). A fourth clause is not matched by this rule.
		RecognizerBase<ECobolParserState> firstRecognizer = recognizer.subRecognizer(subRecognizer);
		RecognizerBase<ECobolParserState> secondRecognizer = firstRecognizer.subRecognizer(subRecognizer);
		RecognizerBase<ECobolParserState> thirdRecognizer = secondRecognizer.subRecognizer(subRecognizer);

		// At each depth, the explicit end token or the period is tried first when the
		// ConditionalClauseWithEndScopeRecognizer precondition holds. Unlike completeRule, the
		// period is consumed here rather than left in front.
		thirdRecognizer.preCondition(new ConditionalClauseWithEndScopeRecognizer(endTokenType))
				.sequence(EnumSet.of(endTokenType, ETokenType.DOT)).endNode();
		// Without that precondition or a terminator, the node ends right after the nested
		// statement of the last clause.
		thirdRecognizer.endNode();
		secondRecognizer.preCondition(new ConditionalClauseWithEndScopeRecognizer(endTokenType))
				.sequence(EnumSet.of(endTokenType, ETokenType.DOT)).endNode();
		secondRecognizer.endNode();
		firstRecognizer.preCondition(new ConditionalClauseWithEndScopeRecognizer(endTokenType))
				.sequence(EnumSet.of(endTokenType, ETokenType.DOT)).endNode();
		firstRecognizer.endNode();
	}

	/**
	 * Creates the starting statement of the basic complete rule recognizer
	 * structure. No otherwise clauses must be removed from this rule.
	 * 
	 * @param recognizer
	 *            The delivered recognizer
	 * @param endToken
	 *            The begin statement end token. If no token, then SIMPLE
	 *            statement type must be given.
	 * @param statementEndType
	 *            Form of how the statement will end
	 */
	private static void completeRule(RecognizerBase<ECobolParserState> recognizer, ETokenType endToken,
			EStatementEndType statementEndType) {
		// SIMPLE offers three endings: the explicit end token, just before a period, or right
		// after the matched tokens. Every type other than SIMPLE and IMPERATIVE is completed as a
		// scope statement.
		switch (statementEndType) {
		case SIMPLE:
			if (endToken != null) {
				recognizer.sequence(endToken).endNode();
			}
			// sequenceBefore leaves the period in the token stream, so it does not become part of
			// this statement node.
			recognizer.sequenceBefore(ETokenType.DOT).endNode();
			// Fallback with no terminator: the statement ends after its matched tokens, so the
			// next statement in the same sentence starts its own node.
			recognizer.endNode();
			break;
		case IMPERATIVE:
			recognizer.parseOnce(ECobolParserState.IN_STATEMENT).endNode();
			break;
		default:
			// When OutOfScopeRecognizer accepts, exactly one nested statement forms the body and
			// the node ends there. Otherwise the rule continues with the multi-statement form
			// below.
			recognizer.preCondition(new OutOfScopeRecognizer()).parseOnce(ECobolParserState.IN_STATEMENT).endNode();
			completeImperativeScopeStatement(recognizer, endToken);
			break;
		}
	}

	/**
	 * Completes the given base recognizer with an imperative ending. This will
	 * allow duplicate event clauses.
	 * 
	 * @param recognizer
	 *            The given statement start recognizer
	 * @param endToken
	 *            The end token
	 */
	private static void completeImperativeScopeStatement(RecognizerBase<ECobolParserState> recognizer,
			ETokenType endToken) {
		// Nested statements are collected until the end token, which is consumed, or until a
		// period, which is left in place.
		RecognizerBase<ECobolParserState> finalRecognizer = recognizer.parseUntil(ECobolParserState.IN_STATEMENT);
		finalRecognizer.sequence(endToken).endNode();
		finalRecognizer.sequenceBefore(ETokenType.DOT).endNode();
	}

	/** Creates all statement rules that are only omitting the statement */
	private void createSimpleStatementRules() {
		// Accept statement: ACCEPT identifier ...
		inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT).sequence(ETokenType.ACCEPT,
				ETokenType.IDENTIFIER).createNode(EShallowEntityType.STATEMENT, 0).endNode();

		// Compute statement: COMPUTE identifier ...
		inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT).sequence(ETokenType.COMPUTE,
				ETokenType.IDENTIFIER).skipTo(ETokenType.EQ).createNode(EShallowEntityType.STATEMENT, 0).endNode();

		// Initialize statement: INITIALIZE identifier ...
		inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT).sequence(ETokenType.INITIALIZE,
				ETokenType.IDENTIFIER).repeated(ETokenType.IDENTIFIER).createNode(EShallowEntityType.STATEMENT, 0)
				.endNode();

		// Display statement: DISPLAY identifier|literal ...
		completeRule(
				inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT)
						.sequence(ETokenType.DISPLAY, IDENTIFIER_AND_LITERALS)
						.createNode(EShallowEntityType.STATEMENT, 0)
						.repeated(IDENTIFIER_AND_LITERALS).optional(ETokenType.UPON, IDENTIFIER_AND_LITERALS)
						.optional(ETokenType.WITH).optional(ETokenType.ADVANCING),
				null, EStatementEndType.SIMPLE);

		createRulesForCallStatement();

		// Arithmetic statements: ADD|SUBTRACT|MULTIPLY|DIVIDE [CORRESPONDING |
		// CORR] ...
		RecognizerBase<ECobolParserState> arithmeticRecognizer = inState(ECobolParserState.IN_DIVISION,
				ECobolParserState.IN_STATEMENT).sequence(
						EnumSet.of(ETokenType.ADD, ETokenType.SUBTRACT, ETokenType.MULTIPLY, ETokenType.DIVIDE))
								.optional(EnumSet.of(ETokenType.CORRESPONDING, ETokenType.CORR))
								.sequence(IDENTIFIER_AND_NUMERIC_LITERALS).skipTo(EnumSet.of(ETokenType.TO,
						ETokenType.FROM, ETokenType.BY, ETokenType.INTO))
				.sequence(IDENTIFIER_AND_NUMERIC_LITERALS);

		// [ GIVING identifier ... ]
		arithmeticRecognizer.optional(ETokenType.GIVING, ETokenType.IDENTIFIER).optional()
				.createNode(EShallowEntityType.STATEMENT, 0).endNode();

		createRulesForSimpleStatements1();
	}

	/**
	 * Create rules fro CALL statement. Only basic forms are supported where
	 * parameters are identifier or literal.
	 */
	private void createRulesForCallStatement() {
		// Copied so that adding OMITTED does not change the shared constant. The other
		// EnumSet.copyOf calls here have the same reason.
		EnumSet<ETokenType> identifierLiteralAndOmitted = EnumSet.copyOf(IDENTIFIER_AND_NUMERIC_LITERALS);
		identifierLiteralAndOmitted.add(ETokenType.OMITTED);

		RecognizerBase<ECobolParserState> emptyRecognizer = emptyRecognizer();

		// CALL identifier|literal as identifier|literal|nested
		RecognizerBase<ECobolParserState> identifierNumeralsRecognizer = emptyRecognizer;
		identifierNumeralsRecognizer.sequence(EnumSet.of(ETokenType.IDENTIFIER, ETokenType.STRING_LITERAL), ETokenType.AS,
				EnumSet.of(ETokenType.NESTED, ETokenType.IDENTIFIER, ETokenType.STRING_LITERAL));
		// CALL identifier|literal convention_type as identifier|literal
		identifierNumeralsRecognizer.sequence(IDENTIFIER_AND_LITERALS, IDENTIFIER_AND_LITERALS);
		// CALL identifier|literal nested
		identifierNumeralsRecognizer.sequence(EnumSet.of(ETokenType.NESTED, ETokenType.IDENTIFIER, ETokenType.STRING_LITERAL));

		RecognizerBase<ECobolParserState> baseCallRecognizer = inState(ECobolParserState.IN_DIVISION,
				ECobolParserState.IN_STATEMENT).sequence(ETokenType.CALL).createNode(EShallowEntityType.STATEMENT, 0)
						.subRecognizer(identifierNumeralsRecognizer);

		// USING [BY] [REFERENCE | CONTENT | VALUE | [ADDRESS | LENGTH OF]]
		// identifier|literal
		// address of
		// size of integer is integer
		// size of integer
		// size of

		// Call using single parameter
		RecognizerBase<ECobolParserState> repeatedUsingSubRecognizer = emptyRecognizer();
		// Address of
		repeatedUsingSubRecognizer.sequence(EnumSet.of(ETokenType.ADDRESS, ETokenType.LENGTH), ETokenType.OF,
				ETokenType.IDENTIFIER);
		// size of integer is integer // size of integer
		repeatedUsingSubRecognizer.sequence(ETokenType.INTEGER_LITERAL, ETokenType.SIZE).optional(ETokenType.IS)
				.sequence(ETokenType.INTEGER_LITERAL);
		// omitted
		repeatedUsingSubRecognizer.sequence(ETokenType.OMITTED);
		repeatedUsingSubRecognizer.subRecognizer(getArithmeticExpressionRecognizer(true));

		// mandatory USING with REFERENCE | CONTENT | VALUE | BY
		// parameters...
		RecognizerBase<ECobolParserState> usingRecognizer = emptyRecognizer();
		usingRecognizer.skipAny(EnumSet.of(ETokenType.REFERENCE, ETokenType.CONTENT, ETokenType.VALUE, ETokenType.BY))
				.optional(EnumSet.of(ETokenType.ADDRESS, ETokenType.LENGTH), ETokenType.OF)
				.sequence(identifierLiteralAndOmitted)
				.repeatedSubRecognizer(repeatedUsingSubRecognizer);

		// USING...
		RecognizerBase<ECobolParserState> callUsingRecognizer = emptyRecognizer();
		callUsingRecognizer.sequence(ETokenType.USING).repeatedSubRecognizer(usingRecognizer);

		// {GIVING | RETURNING} identifier
		RecognizerBase<ECobolParserState> givingReturningRecognizer = emptyRecognizer().sequence(
				EnumSet.of(ETokenType.GIVING, ETokenType.RETURNING)).skipAny(EnumSet.of(ETokenType.INTO,
						ETokenType.ADDRESS, ETokenType.OF)).sequence(ETokenType.IDENTIFIER);

		// USING and GIVING/RETURNING are each optional. When both are present, they must appear in
		// this order.
		baseCallRecognizer = baseCallRecognizer.optionalSubRecognizer(callUsingRecognizer).optionalSubRecognizer(
				givingReturningRecognizer);

		completeCallRules(baseCallRecognizer);
	}

	/**
	 * Creates rules for simple call statement
	 * 
	 * @param recognizer
	 *            the base call statement recognizer
	 */
	private void completeCallRules(RecognizerBase<ECobolParserState> recognizer) {
		// Up to three [NOT] [ON] EXCEPTION|OVERFLOW clauses, then END-CALL or a period.
		completeRuleWithConditionalClause(recognizer,
				createOnStatementClauseSubRecognizer(EnumSet.of(ETokenType.EXCEPTION, ETokenType.OVERFLOW)),
				ETokenType.END_CALL);
		// Without clauses, CALL ends with END-CALL, before a period, or after its parameters.
		completeRule(recognizer, ETokenType.END_CALL, EStatementEndType.SIMPLE);
	}

	/**
	 * Creates a recognizer for an on-statement clause
	 */
	private RecognizerBase<ECobolParserState> createOnStatementClauseSubRecognizer(Object statement) {
		RecognizerBase<ECobolParserState> onStatementClauseRecognizer = emptyRecognizer();
		// Clause: [NOT] [ON] keyword followed by exactly one nested statement. Each call builds a
		// new recognizer.
		onStatementClauseRecognizer.optional(ETokenType.NOT).optional(ETokenType.ON).sequence(statement)
				.parseOnce(ECobolParserState.IN_STATEMENT);
		return onStatementClauseRecognizer;
	}

	/**
	 * Creates rules for simple statements that don't have any explicit content.
	 */
	private void createRulesForSimpleStatements1() {
		// Move statement: MOVE identifier|literal ...
		RecognizerBase<ECobolParserState> moveRecognizer = inState(ECobolParserState.IN_DIVISION,
				ECobolParserState.IN_STATEMENT).sequence(ETokenType.MOVE).createNode(EShallowEntityType.STATEMENT, 0)
						.skipTo(ETokenType.TO).sequence(ETokenType.IDENTIFIER);

		RecognizerBase<ECobolParserState> rightOperandRecognizer = emptyRecognizer();
		rightOperandRecognizer.optional(ETokenType.COMMA).sequence(ETokenType.IDENTIFIER);
		// Repeat TO identifier + ..
		moveRecognizer.repeatedSubRecognizer(rightOperandRecognizer);

		completeRule(moveRecognizer, null, EStatementEndType.SIMPLE);

		// a simple statement with an optional period in one line
		completeRule(
				inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT).sequence(ETokenType.NEXT,
						ETokenType.SENTENCE).createNode(EShallowEntityType.STATEMENT, new Region(0, 1)),
				null, EStatementEndType.SIMPLE);

		// Inspect statement: INSPECT identifier ...
		inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT)
				.sequence(ETokenType.INSPECT, ETokenType.IDENTIFIER,
						EnumSet.of(ETokenType.TALLYING, ETokenType.REPLACING))
				.createNode(EShallowEntityType.STATEMENT, 0).endNode();

		createRuleForStopStatement();
		createRuleForSetStatement();
		createRuleForExitStatement();
		createRuleForStringStatement();
		createRuleForUnstringStatement();

		// List statement: LIST ...
		inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT).sequence(ETokenType.LIST)
				.createNode(EShallowEntityType.STATEMENT, 0).skipTo(ETokenType.SEMICOLON).endNode();

		createSingleStatementRules(ETokenType.GOBACK, EShallowEntityType.STATEMENT, 0);
	}

	/** Create rules for the STOP statement */
	private void createRuleForStopStatement() {
		// Stop statement rules:
		// STOP RUN
		// STOP RUN WITH [ERROR STATUS [IS] {literal|identifier }]
		// STOP RUN WITH NORMAL STATUS {identifier|literal}
		// STOP RUN GIVING {integer|identifier}
		// STOP {literal|identifier}
		// STOP {literal|identifier}

		RecognizerBase<ECobolParserState> stopRecognizer = inState(ECobolParserState.IN_DIVISION,
				ECobolParserState.IN_STATEMENT).sequence(ETokenType.STOP).createNode(EShallowEntityType.STATEMENT, 0);
		// Rule for stop [identifier | literal]
		RecognizerBase<ECobolParserState> withLiteralRecognizer = stopRecognizer.sequence(EnumSet.of(
				ETokenType.STRING_LITERAL, ETokenType.INTEGER_LITERAL));

		// Rule for STOP RUN WITH [ERROR STATUS [IS] {literal|identifier }]...
		RecognizerBase<ECobolParserState> baseRunRecognizer = stopRecognizer.sequence(ETokenType.RUN);

		// RUN GIVING|RETURNING takes ADDRESS OF id, "n SIZE [IS] m", or a single integer or
		// identifier.
		RecognizerBase<ECobolParserState> runRecognizer = baseRunRecognizer.sequence(EnumSet.of(ETokenType.GIVING,
				ETokenType.RETURNING));
		// address of identifier
		runRecognizer.sequence(ETokenType.ADDRESS, ETokenType.OF, ETokenType.IDENTIFIER);
		// size of integer is integer // size of integer
		runRecognizer.sequence(ETokenType.INTEGER_LITERAL, ETokenType.SIZE).optional(ETokenType.IS)
				.sequence(ETokenType.INTEGER_LITERAL);
		runRecognizer.sequence(EnumSet.of(ETokenType.INTEGER_LITERAL, ETokenType.IDENTIFIER));
		// Completed from RUN with a return value, to bare RUN, to STOP with a literal.
		completeRule(runRecognizer, null, EStatementEndType.SIMPLE);
		completeRule(baseRunRecognizer, null, EStatementEndType.SIMPLE);
		completeRule(withLiteralRecognizer, null, EStatementEndType.SIMPLE);
	}

	/** Creates a rule for a string statement */
	private void createRuleForStringStatement() {
		// Format: [iden | literal] ...
		RecognizerBase<ECobolParserState> leftOperandRecognizer = emptyRecognizer();
		// One sending item per repetition, with an optional comma before it.
		leftOperandRecognizer.optional(ETokenType.COMMA).sequence(IDENTIFIER_AND_LITERALS);
		// DELIMITED [BY] {SIZE | iden | literal}
		EnumSet<ETokenType> rightOperandTokens = EnumSet.copyOf(IDENTIFIER_AND_LITERALS);
		// Add size keyword
		rightOperandTokens.add(ETokenType.SIZE);
		RecognizerBase<ECobolParserState> stringRecognizer = emptyRecognizer();
		// A group is a run of sending items, then DELIMITED [BY], then a delimiter that may also
		// be SIZE.
		stringRecognizer.repeatedSubRecognizer(leftOperandRecognizer).sequence(ETokenType.DELIMITED)
				.optional(ETokenType.BY).sequence(rightOperandTokens);

		// String rule starts at string keyword
		RecognizerBase<ECobolParserState> baseStringRecognizer = inState(ECobolParserState.IN_DIVISION,
				ECobolParserState.IN_STATEMENT).sequence(ETokenType.STRING).createNode(EShallowEntityType.STATEMENT, 0)
						.repeatedSubRecognizer(stringRecognizer).sequence(ETokenType.INTO, ETokenType.IDENTIFIER)
						.optional(ETokenType.WITH).optional(ETokenType.POINTER, ETokenType.IDENTIFIER);

		// string with overflow
		completeRuleWithConditionalClause(baseStringRecognizer, createOnStatementClauseSubRecognizer(ETokenType.OVERFLOW), ETokenType.END_STRING);
		completeRule(baseStringRecognizer, ETokenType.END_STRING, EStatementEndType.SIMPLE);
	}

	/** Creates a rule for an UNSTRING statement */
	private void createRuleForUnstringStatement() {
		// Rule part format: [iden | literal] or ALL [iden | literal]
		RecognizerBase<ECobolParserState> orAllRecognizer = emptyRecognizer();
		// Extra delimiter: [,] OR [ALL] item.
		orAllRecognizer.optional(ETokenType.COMMA).sequence(ETokenType.OR).optional(ETokenType.ALL)
				.sequence(IDENTIFIER_AND_LITERALS);

		// Group for DELIMITED BY iden|literal OR iden|literal OR iden |
		// literal.
		RecognizerBase<ECobolParserState> delimitedByRecognizer = emptyRecognizer();
		delimitedByRecognizer.sequence(ETokenType.DELIMITED).skipAny(EnumSet.of(ETokenType.BY, ETokenType.ALL))
				.sequence(IDENTIFIER_AND_LITERALS).repeatedSubRecognizer(orAllRecognizer);

		// Format: into_identifier [WITH DELIMITER IN identifier...] [WITH COUNT
		// IN identifier ]
		RecognizerBase<ECobolParserState> intoRecognizer = emptyRecognizer().optional(ETokenType.COMMA);
		// Receiving field: optional comma, then DELIMITER|COUNT [IN] id or a plain identifier.
		// Both alternatives follow the shared optional comma.
		intoRecognizer.sequence(EnumSet.of(ETokenType.DELIMITER, ETokenType.COUNT)).optional(ETokenType.IN)
				.sequence(ETokenType.IDENTIFIER);
		intoRecognizer.sequence(ETokenType.IDENTIFIER);

		RecognizerBase<ECobolParserState> withPointerRecognizer = emptyRecognizer();
		withPointerRecognizer.optional(ETokenType.WITH).sequence(ETokenType.POINTER, ETokenType.IDENTIFIER);

		// Format: TALLYING IN [identifier]
		RecognizerBase<ECobolParserState> tallyingRecognizer = emptyRecognizer();
		tallyingRecognizer.sequence(ETokenType.TALLYING).optional(ETokenType.IN).sequence(ETokenType.IDENTIFIER);

		RecognizerBase<ECobolParserState> unstringRecognizer = inState(ECobolParserState.IN_DIVISION,
				ECobolParserState.IN_STATEMENT).sequence(ETokenType.UNSTRING, ETokenType.IDENTIFIER)
						.createNode(EShallowEntityType.STATEMENT, 0, 1);

		// Into identifier subanalysis
		unstringRecognizer = unstringRecognizer.optionalSubRecognizer(delimitedByRecognizer).sequence(ETokenType.INTO)
				.repeatedSubRecognizer(intoRecognizer)

				.optionalSubRecognizer(withPointerRecognizer).optionalSubRecognizer(tallyingRecognizer);

		completeRuleWithConditionalClause(unstringRecognizer, createOnStatementClauseSubRecognizer(ETokenType.OVERFLOW), ETokenType.END_UNSTRING);

		completeRule(unstringRecognizer, ETokenType.END_UNSTRING, EStatementEndType.SIMPLE);
	}

	/** Creates a rule for a set statement. */
	private void createRuleForSetStatement() {
		// Set statement rules:
		// 1.
		// SET {iden | literal | address of iden | length of iden | content of
		// iden}... to {iden | literal | on | off}
		// 2. SET addr_id... TO ADDRESS
		// 3. SET length_id... TO
		// 4. SET {first_id ...|last|} UP BY
		// 5.
		// SET [address of] [PROCEDURE][SELF][:] iden_fst [to] [address of]
		// iden_sec [also [address of] iden_next ]
		// 6.
		// SET handle_id .. { TO {[ENTRY] {iden|literal}} |
		// TO {NOT [BROWSING READING WRITING] |
		// [CONVERTING TO [BROWSING |WRITING]]} [FROM {BROWSING | WRITING}] |
		// AMONG {[NOT] [BROWSING READING WRITING] } ...|
		// {UP|DOWN} BY [SIZE] {iden|literal|null} }

		// Set rules start
		RecognizerBase<ECobolParserState> baseSetRecognizer = inState(ECobolParserState.IN_DIVISION,
				ECobolParserState.IN_STATEMENT).sequence(ETokenType.SET).createNode(EShallowEntityType.STATEMENT, 0);

		RecognizerBase<ECobolParserState> emptyRecognizer = emptyRecognizer();

		// Each group is a run of left operands followed by one right operand. The group repeats,
		// so several "x TO y" groups can follow one SET.
		RecognizerBase<ECobolParserState> leftAndRightRepetitionRecognizer = emptyRecognizer;
		// Left operands
		leftAndRightRepetitionRecognizer.repeatedSubRecognizer(getLeftOperandForSetStatement())
				// Right operands
				.subRecognizer(getRightOperandForSetStatement());
		// [left] [right] [left] [right] ...
		baseSetRecognizer.repeatedSubRecognizer(leftAndRightRepetitionRecognizer);

		completeRule(baseSetRecognizer, null, EStatementEndType.SIMPLE);
	}

	/**
	 * Creates a sub recognizer for the right operand of a SET statement
	 * 
	 * @return The recognizer
	 */
	private RecognizerBase<ECobolParserState> getRightOperandForSetStatement() {
		RecognizerBase<ECobolParserState> emptyRecognizer = emptyRecognizer();
		// Rule: to {iden | literal | on | off}
		EnumSet<ETokenType> rightOperandTypes = EnumSet.copyOf(IDENTIFIER_AND_LITERALS);
		rightOperandTypes.add(ETokenType.ON);
		rightOperandTypes.add(ETokenType.OFF);
		rightOperandTypes.add(ETokenType.TRUE);
		rightOperandTypes.add(ETokenType.FALSE);
		rightOperandTypes.add(ETokenType.NULL);
		rightOperandTypes.add(ETokenType.NULLS);

		// Every right side starts with TO, UP or DOWN. All alternatives below follow that keyword.
		RecognizerBase<ECobolParserState> result = emptyRecognizer.sequence(EnumSet.of(ETokenType.TO, ETokenType.UP,
				ETokenType.DOWN));

		// to {iden | literal | on | off}
		result.sequence(EnumSet.of(ETokenType.STRING_LITERAL, ETokenType.ON, ETokenType.OFF, ETokenType.TRUE,
				ETokenType.FALSE, ETokenType.NULL, ETokenType.NULLS));
		// TO ADDRESS OF id
		result.sequence(ETokenType.ADDRESS, ETokenType.OF, ETokenType.IDENTIFIER);
		// TO [BY] [LENGTH [OF]] {IDENTIFIER | INTEGER_LITERAL }...
		result.sequence(ETokenType.BY).optional(ETokenType.LENGTH, ETokenType.OF)
				.sequence(IDENTIFIER_AND_NUMERIC_LITERALS);

		// TO ENTRY {iden|literal}...
		result.sequence(ETokenType.ENTRY, IDENTIFIER_AND_LITERALS);
		// TO {NOT [BROWSING READING WRITING] | CONVERTING FROM {BROWSING |
		// WRITING } TO {BROWSING | WRITING }}
		result.optional(ETokenType.NOT).sequence(
				EnumSet.of(ETokenType.BROWSING, ETokenType.READING, ETokenType.WRITING), ETokenType.CONVERTING,
				ETokenType.FROM, EnumSet.of(ETokenType.BROWSING, ETokenType.WRITING));
		// TO {NOT [BROWSING READING WRITING]...}
		result.optional(ETokenType.NOT).sequence(EnumSet.of(ETokenType.BROWSING, ETokenType.READING,
				ETokenType.WRITING));

		// TO {iden|literal|expression...}...
		result.repeatedSubRecognizer(getArithmeticExpressionRecognizer(true));
		return result;
	}

	/**
	 * Creates a recognizer for left operands in a set statement.
	 * 
	 * @return The left operands for set recognizer
	 */
	private RecognizerBase<ECobolParserState> getLeftOperandForSetStatement() {
		RecognizerBase<ECobolParserState> emptyRecognizer = emptyRecognizer();
		// Rule: {ADDRESS [OF] | SIZE [OF] | CONTENT [OF]} identifier
		RecognizerBase<ECobolParserState> addressSizeContentIdentifier = emptyRecognizer.optional(ETokenType.COMMA)
				.sequence(EnumSet.of(ETokenType.ADDRESS, ETokenType.SIZE, ETokenType.CONTENT)).optional(ETokenType.OF)
				.sequence(ETokenType.IDENTIFIER);
		// {identifier}...
		RecognizerBase<ECobolParserState> identifierRecognizer = emptyRecognizer.optional(ETokenType.COMMA)
				.sequence(ETokenType.IDENTIFIER);

		RecognizerBase<ECobolParserState> result = emptyRecognizer;
		result.subRecognizer(addressSizeContentIdentifier);

		result.subRecognizer(identifierRecognizer);

		return result;
	}

	/** Creates a rule for a EXIT statement. */
	private void createRuleForExitStatement() {
		// Exit statement rules:
		// EXIT [PROGRAM] [[GIVING | RETURNING] [[ ADDRESS OF] identifier]
		// [literal | IDENTIFIER]]
		// EXIT FUNCTION
		// EXIT METHOD
		// EXIT [PERFORM [CYCLE]]
		// EXIT [ PARAGRAPH | SECTION ]
		RecognizerBase<ECobolParserState> exitRecognizer = inState(ECobolParserState.IN_DIVISION,
				ECobolParserState.IN_STATEMENT).sequence(ETokenType.EXIT);

		// Token 1 (PROGRAM) names the node. What follows may be ADDRESS OF id, an integer, or
		// nothing.
		RecognizerBase<ECobolParserState> exitProgramRecognizer = exitRecognizer.sequence(ETokenType.PROGRAM)
				.createNode(EShallowEntityType.STATEMENT, 0, 1)
				.optional(EnumSet.of(ETokenType.GIVING, ETokenType.RETURNING));

		exitProgramRecognizer.optional(ETokenType.ADDRESS, ETokenType.OF, ETokenType.IDENTIFIER).endNode();
		// Return type is literal
		exitProgramRecognizer.optional(ETokenType.INTEGER_LITERAL).endNode();
		exitProgramRecognizer.endNode();

		RecognizerBase<ECobolParserState> exitPerformRecognizer = exitRecognizer.sequence(ETokenType.PERFORM)
				.createNode(EShallowEntityType.STATEMENT, 0, 1);
		// CYCLE is optional; EXIT PERFORM also ends on its own.
		exitPerformRecognizer.optional(ETokenType.CYCLE).endNode();
		exitPerformRecognizer.endNode();

		// Reassigned only after the PROGRAM and PERFORM branches were taken from the bare EXIT
		// recognizer. Those forms build their own nodes, and this node covers EXIT alone or with
		// FUNCTION, METHOD, PARAGRAPH or SECTION.
		exitRecognizer = exitRecognizer.createNode(EShallowEntityType.STATEMENT, 0);
		exitRecognizer.sequence(EnumSet.of(ETokenType.FUNCTION, ETokenType.METHOD, ETokenType.PARAGRAPH,
				ETokenType.SECTION)).endNode();
		exitRecognizer.endNode();
	}

	/** Creates condition statement rules */
	private void createConditionRules() {
		createIfAndElseRules();

		// Evaluate rules:
		// EVALUATE [TRUE | FALSE] WHEN [ANY | NOT] [TRUE | FALSE]...
		// EVALUATE SUBJECT_1 ALSO SUBJECT_2 WHEN identifier ALSO identifier...
		completeRule(inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT).sequence(
				ETokenType.EVALUATE)
				.createNode(EShallowEntityType.STATEMENT, "evaluate"), ETokenType.END_EVALUATE,
				EStatementEndType.SCOPE);

		// search rules
		// search identifier varying identifier where...
		completeRule(inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT)
				.sequence(ETokenType.SEARCH).optional(ETokenType.ALL)
				.sequence(ETokenType.IDENTIFIER)
				.skipAny(EnumSet.of(ETokenType.VARYING, ETokenType.IDENTIFIER, ETokenType.AT, ETokenType.END))
				.createNode(EShallowEntityType.STATEMENT, 0), ETokenType.END_SEARCH,
				EStatementEndType.SCOPE);

		// WHEN is recognized only in IN_STATEMENT. Its body ends before the next WHEN,
		// END-EVALUATE, END-SEARCH or period, and that token is left for the enclosing rule.
		inState(ECobolParserState.IN_STATEMENT).sequence(ETokenType.WHEN).optional(ETokenType.OTHER)
				.createNode(EShallowEntityType.STATEMENT, 0, 1).parseUntil(ECobolParserState.IN_STATEMENT)
				.sequenceBefore(EnumSet.of(ETokenType.WHEN, ETokenType.END_EVALUATE, ETokenType.END_SEARCH, ETokenType.DOT))
				.endNode();

	}

	/** Creates the loop statement rules */
	private void createLoopStatementRules() {
		createPerformRules();

		// GO statement
		inState(ECobolParserState.IN_DIVISION, ECobolParserState.IN_STATEMENT).sequence(ETokenType.GO, ETokenType.TO,
				ETokenType.IDENTIFIER).createNode(EShallowEntityType.STATEMENT, "goto").endNode();
	}

	/** Creates loop rules for a PERFORM statement */
	private void createPerformRules() {
		// No node is created yet. The named forms below use the procedure name (index 1), the
		// inline form only the keyword.
		RecognizerBase<ECobolParserState> performRecognizer = inState(ECobolParserState.IN_DIVISION,
				ECobolParserState.IN_STATEMENT).sequence(ETokenType.PERFORM);

		// Perform procedure_name ...
		RecognizerBase<ECobolParserState> identifierRecognizer = performRecognizer.sequence(ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.STATEMENT, 0, 1);
		// Perform procedure_name [through|thru] procedure_name_2 ...
		RecognizerBase<ECobolParserState> throughRecognizer = identifierRecognizer.sequence(EnumSet.of(
				ETokenType.THRU, ETokenType.THROUGH),
				ETokenType.IDENTIFIER);

		// PERFORMs of a named procedure end like simple statements, and the THRU form is completed
		// before the single-name form. The inline form uses scope endings with END-PERFORM.
		completePerformRule(throughRecognizer, EStatementEndType.SIMPLE);
		completePerformRule(identifierRecognizer, EStatementEndType.SIMPLE);

		// PERFORM keyword starts node
		completePerformRule(performRecognizer.createNode(EShallowEntityType.STATEMENT, 0), EStatementEndType.SCOPE);

	}

	/**
	 * Completes a perform statement base rule
	 * 
	 * @param recognizer
	 *            a recognizer for one of the perform rules, that starts a perform
	 *            statement.
	 */
	private void completePerformRule(RecognizerBase<ECobolParserState> recognizer,
			EStatementEndType statementEndType) {
		// Optional WITH TEST BEFORE|AFTER words that may precede UNTIL or VARYING.
		EnumSet<ETokenType> skippedTokens = EnumSet.of(ETokenType.WITH, ETokenType.TEST, ETokenType.BEFORE,
				ETokenType.AFTER);

		RecognizerBase<ECobolParserState> timesRecognizer = recognizer
				.sequence(EnumSet.of(ETokenType.IDENTIFIER, ETokenType.INTEGER_LITERAL), ETokenType.TIMES);

		RecognizerBase<ECobolParserState> untilRecognizer = recognizer.skipAny(skippedTokens)
				.sequence(ETokenType.UNTIL).subRecognizer(getConditionSubRecognizer());

		// In VARYING ... UNTIL, everything between VARYING and UNTIL is skipped.
		RecognizerBase<ECobolParserState> varyingUntilRecognizer = recognizer.skipAny(skippedTokens)
				.sequence(ETokenType.VARYING).skipTo(ETokenType.UNTIL).subRecognizer(getConditionSubRecognizer());

		// Each further AFTER ... UNTIL pair repeats after the first UNTIL condition.
		RecognizerBase<ECobolParserState> repeatedAfterUntilRecognizer = emptyRecognizer()
				.sequence(ETokenType.AFTER).skipTo(ETokenType.UNTIL)
				.subRecognizer(getConditionSubRecognizer());

		RecognizerBase<ECobolParserState> varyingUntilAfterRecognizer = varyingUntilRecognizer
				.repeatedSubRecognizer(repeatedAfterUntilRecognizer);

		// Completed from the longest form to the shortest. The last call also lets a PERFORM with
		// no loop clause end.
		completeRule(varyingUntilAfterRecognizer, ETokenType.END_PERFORM, statementEndType);
		completeRule(varyingUntilRecognizer, ETokenType.END_PERFORM, statementEndType);
		completeRule(untilRecognizer, ETokenType.END_PERFORM, statementEndType);
		completeRule(timesRecognizer, ETokenType.END_PERFORM, statementEndType);
		completeRule(recognizer, ETokenType.END_PERFORM, statementEndType);
	}

	/**
	 * Creates a recognizer for an arithmetic expression that consists of a
	 * number sequence VAR_1 [op] VAR_2 [op] VAR_3....
	 * 
	 * @param includeComma
	 *            If commas are allowed in the operand list
	 * @return The recognizer for arithmetic expressions
	 */
	private RecognizerBase<ECobolParserState> getArithmeticExpressionRecognizer(boolean includeComma) {
		EnumSet<ETokenType> operatorTokens = EnumSet.of(ETokenType.PLUS, ETokenType.MINUS, ETokenType.DIV,
				ETokenType.MULT, ETokenType.B_AND, ETokenType.B_OR, ETokenType.B_NOT, ETokenType.B_XOR);
		RecognizerBase<ECobolParserState> result = emptyRecognizer();

		EnumSet<ETokenType> operandTokens = EnumSet.copyOf(IDENTIFIER_LITERALS_AND_ZERO);
		operandTokens.addAll(EnumSet.of(ETokenType.NULL, ETokenType.NULLS, ETokenType.SELF));
		// String literals are not arithmetic operands here, while ZERO, NULL, NULLS and SELF are.
		operandTokens.remove(ETokenType.STRING_LITERAL);
		if (includeComma) {
			// With includeComma, a comma is accepted wherever an operand is.
			operandTokens.add(ETokenType.COMMA);
		}
		// a ...
		result.sequence(operandTokens)
				// [+ b + ...]...
				.repeated(operatorTokens, operandTokens);
		// + a
		result.sequence(operatorTokens, operandTokens);
		// + (a
		result.sequence(operatorTokens).skipNested(ETokenType.LPAREN, ETokenType.RPAREN);
		// + ( a )
		result.skipNested(ETokenType.LPAREN, ETokenType.RPAREN);

		result.sequence(operandTokens);

		return result;
	}

	/**
	 * Creates the condition sub recognizer that is a sub recognizer of a
	 * condition statement. There are three condition types that can be formed:
	 * (1) identifier|numeral COMP_OP identifier|numeral (2)
	 * identifier|numeral (3) identifier|numeral COMP_OP arithmetic_expression
	 * 
	 * An arithmetic expression is of the type var1[+var2 + var3...]
	 * 
	 * @return The sub recognizer for the condition statement
	 */
	private RecognizerBase<ECobolParserState> getConditionSubRecognizer() {
		EnumSet<ETokenType> leftOperandTokens = EnumSet.copyOf(IDENTIFIER_LITERALS_AND_ZERO);
		leftOperandTokens.addAll(EnumSet.of(ETokenType.NULL, ETokenType.NULLS, ETokenType.SELF));

		// Right operands also allow the class words NUMERIC, ALPHABETIC, ALPHABETIC-UPPER,
		// ALPHABETIC-LOWER, DBCS and KANJI.
		EnumSet<ETokenType> rightOperandTokens = EnumSet.copyOf(leftOperandTokens);
		rightOperandTokens.addAll(EnumSet.of(ETokenType.NUMERIC, ETokenType.ALPHABETIC, ETokenType.ALPHABETIC_UPPER,
				ETokenType.ALPHABETIC_LOWER, ETokenType.DBCS, ETokenType.KANJI));

		RecognizerBase<ECobolParserState> emptyRecognizer = emptyRecognizer();
		RecognizerBase<ECobolParserState> singleOperandRecognizer = emptyRecognizer.sequence(leftOperandTokens);

		// Comparison form: [NOT] operand, then every token up to the next one that can start a
		// right operand is skipped, so comparison words need not be listed.
		RecognizerBase<ECobolParserState> arithmeticExpresionRecognizer = emptyRecognizer.optional(ETokenType.NOT)
				.sequence(leftOperandTokens).skipTo(rightOperandTokens);

		// Both the comparison form and the single-operand form are optional sub-recognizers of a
		// fresh root.
		RecognizerBase<ECobolParserState> result = emptyRecognizer().optionalSubRecognizer(
				arithmeticExpresionRecognizer).optionalSubRecognizer(singleOperandRecognizer);

		return result;
	}

	/** Creates rules for if and else statements */
	private void createIfAndElseRules() {
		RecognizerBase<ECobolParserState> conditionRecognizer = inState(ECobolParserState.IN_DIVISION,
				ECobolParserState.IN_STATEMENT)
				.sequence(ETokenType.IF).createNode(EShallowEntityType.STATEMENT, 0)
				.parseUntil(ECobolParserState.IN_STATEMENT);
		// The IF body is parsed until the token before ELSE. endNodeWithContinuation ends the node
		// so that the ELSE rule below continues it.
		conditionRecognizer.sequenceBefore(ETokenType.ELSE).endNodeWithContinuation();
		// If without else
		completeRule(conditionRecognizer.preCondition(new NoElseRecognizer()), ETokenType.END_IF,
				EStatementEndType.SCOPE);

		// ELSE opens its own node. Its body runs until END-IF, which is consumed, or until a
		// period, which is left in place.
		RecognizerBase<ECobolParserState> elseRecognizer = inState(ECobolParserState.IN_DIVISION,
				ECobolParserState.IN_STATEMENT).sequence(ETokenType.ELSE).createNode(EShallowEntityType.STATEMENT, 0)
						.parseUntil(ECobolParserState.IN_STATEMENT);

		completeRule(elseRecognizer, ETokenType.END_IF, EStatementEndType.SCOPE);
	}

	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> tokens) {
		// The inherited parse runs first. Its result is then post-processed together with the same
		// token list.
		return new SectionParagraphToMethodProcessor(tokens).postProcess(super.parseTopLevel(tokens));
	}
}
