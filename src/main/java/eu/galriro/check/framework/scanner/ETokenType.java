package eu.galriro.check.framework.scanner;

import static eu.galriro.check.framework.scanner.ETokenType.ETokenClass.*;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The types of tokens produced by the scanners. Keywords are named after their (upper-case) text, with '-' replaced by
 * '_' (e.g. COBOL {@code END-PERFORM} is {@link #END_PERFORM}), so the same constant serves every language that has
 * the keyword.
 */
public enum ETokenType {

	/** Keywords (shared by all languages that have them). */
	ABSTRACT, ACCEPT, ADD, ADDFEATURE, ADDRESS, ADJACENT, ADVANCING, AFTER, ALGORITHM, ALGORITHM_BLOCK, ALL, ALPHABET,
	ALPHABETIC, ALPHABETIC_LOWER, ALPHABETIC_UPPER, APPLY, AS, ASSERT, ASSIGNING, ASSOC, AT, BEFORE, BOOL, BOOLEAN,
	BREAK, BREAKIF, BROWSING, BUFFER, BY, BYTE, CALL, CASE, CATCH, CHANGING, CHAR, CHECK, CLASS, CLASS_ID, CLEAR, CLOSE,
	COMMON, COMPUTE, CONFIGURATION, CONST, CONSTANT, CONSTRUCT, CONTENT, CONTINUE, CONTINUEIF, CONVERTING, COPY, CORR,
	CORRESPONDING, COUNT, CURRENCY, CYCLE, DATA, DATASET, DATE, DBCS, DECIMAL, DECIMAL_POINT, DEFAULT, DEFINE, DELEGATE,
	DELETE, DELIMITED, DELIMITER, DISPLAY, DIVIDE, DIVISION, DO, DOUBLE, DOWN, DOWNTO, DUPLICATES, DYNAMIC, DYNPRO,
	EJECT, ELSE, ELSEIF, END, ENDIF, ENDSCRIPT, END_ALGORITHM, END_ALGORITHM_BLOCK, END_CALL, END_DELETE, END_EVALUATE,
	END_EXEC, END_FUNCTION, END_FUNCTION_BLOCK, END_IF, END_OF_PAGE, END_PERFORM, END_PROGRAM, END_READ, END_REWRITE,
	END_SEARCH, END_START, END_STRING, END_UNSTRING, END_WRITE, ENHANCEMENT, ENTRY, ENUM, ENVIRONMENT, EOP, EVALUATE,
	EXCEPTION, EXCEPTIONS, EXCEPTION_TABLE, EXEC, EXIT, EXPORTING, EXTEND, FACTORY, FALSE, FD, FILE, FILE_CONTROL,
	FILLER, FILTER, FINAL, FINALLY, FLOAT, FOR, FORMFEED, FROM, FUNCTION, FUNCTION_BLOCK, FUNCTION_ID, GENERATE, GET,
	GIVING, GLOBAL, GO, GOBACK, GOTO, GROUP, HALF, HAVING, ID, IDENTIFICATION, IF, IFDEF, IFNDEF, IGNORE, IMPORT,
	IMPORTING, IMPORTS, IN, INDEX, INHERITS, INITIAL, INITIALIZE, INPUT, INPUT_OUTPUT, INSERT, INSPECT, INT, INTEGER,
	INTERFACE, INTERNAL, INTO, INTPTR_T, INVALID, IS, I_O, I_O_CONTROL, JOIN, KANJI, KEPT, KERNEL, KEY, LENGTH, LET,
	LINE, LINES, LINKAGE, LIST, LOCAL, LOCAL_STORAGE, LOCK, LONG, MEMORY, MERGE, METHOD, METHOD_ID, MODIFY, MODULE,
	MOVE, MULTIPLE, MULTIPLY, NAME, NESTED, NEW, NEXT, NO, NODEBUG, NONE, NULL, NULLS, NUMERIC, OBJECT, OBJECT_COMPUTER,
	OF, OFF, OMITTED, ON, OPEN, OPTIONAL, OTHER, OTHERS, OUTPUT, OVERFLOW, OVERRIDE, PACKAGE, PAGE, PARAGRAPH,
	PARAMETER_TABLE, PARENT, PERFORM, POINTER, POOL, POSITIONING, PREVIOUS, PRIVATE, PROCEDURE, PROGRAM, PROGRAM_ID,
	PROPERTY, PROTECTED, PTRDIFF_T, PUBLIC, READ, READING, READONLY, READWRITE, REAL, RECEIVING, RECORD, RECURSIVE,
	REFERENCE, REPEAT, REPLACING, REPORT, REPOSITORY, RERUN, RETURN, RETURNING, REWRITE, RUN, SAME, SBYTE, SCREEN,
	SCRIPT, SD, SEARCH, SECTION, SELECT, SELF, SENTENCE, SET, SHARED, SHORT, SIGN, SIZE, SIZE_T, SORT, SOURCE_COMPUTER,
	SPECIAL_NAMES, SQL, START, STATIC, STOP, STRING, STRUCTURE, SUBMIT, SUBROUTINE, SUBTRACT, SUPER, SWITCH, SYMBOLIC,
	SYSTEM_EXCEPTIONS, TAB, TABLE, TABLES, TALLYING, TERMINATE, TEST, TEXTPOOL, THEN, THIS, THROUGH, THROW, THRU, TIMES,
	TO, TRANSACTION, TRANSIENT, TRANSPORTING, TRUE, TRY, TYPEOF, UCHAR, UINT, UINTPTR_T, ULONG, UNDEFINED, UNION,
	UNSTRING, UNTIL, UP, UPDATE, UPON, USE, USES, USHORT, USING, VALUE, VAR, VARYING, VOID, WAIT, WHEN, WHERE, WHILE,
	WITH, WORKING_STORAGE, WRITE, WRITEONLY, WRITE_ONLY, WRITING, XML_SCHEMA, ZERO,
	ALTER, BEGIN, BETWEEN, COMMIT, CREATE, CURSOR, DECLARE, DEFINER, DISTINCT, DROP, EXISTS, FETCH, INOUT, INVOKER,
	LANGUAGE, LIKE, LOOP, ORDER, OUT, READS, REPLACE, RETURNS, ROLLBACK, SECURITY, VALUES, VIEW,

	/** Identifiers. */
	IDENTIFIER(ETokenClass.IDENTIFIER),

	/** Literals. */
	BOOLEAN_LITERAL(LITERAL), CHARACTER_LITERAL(LITERAL), CLASS_LITERAL(LITERAL), FLOATING_POINT_LITERAL(LITERAL),
	INTEGER_LITERAL(LITERAL), NULL_LITERAL(LITERAL), PICTURE_CLAUSE(LITERAL), STRING_LITERAL(LITERAL),
	REGEX_LITERAL(LITERAL),

	/** Operators. */
	AND(OPERATOR), ANDAND(OPERATOR), ANDEQ(OPERATOR), ARROW(OPERATOR), AT_OPERATOR(OPERATOR), B_AND(OPERATOR),
	B_NOT(OPERATOR), B_OR(OPERATOR), B_XOR(OPERATOR), DIV(OPERATOR), DIVEQ(OPERATOR), DOUBLE_ARROW(OPERATOR),
	EQ(OPERATOR), EQEQ(OPERATOR), EQGT(OPERATOR), EQUAL(OPERATOR), GE(OPERATOR), GT(OPERATOR), LE(OPERATOR),
	LSHIFT(OPERATOR), LT(OPERATOR), MINUS(OPERATOR), MINUSEQ(OPERATOR), MINUSMINUS(OPERATOR), MOD(OPERATOR),
	MODEQ(OPERATOR), MULT(OPERATOR), MULTEQ(OPERATOR), NE(OPERATOR), NOT(OPERATOR), OR(OPERATOR), OREQ(OPERATOR),
	OROR(OPERATOR), PLUS(OPERATOR), PLUSEQ(OPERATOR), PLUSPLUS(OPERATOR), POINTERTO(OPERATOR), POWEREQ(OPERATOR),
	QUESTION(OPERATOR), TILDE(OPERATOR), TRANSPOSE(OPERATOR), XOR(OPERATOR), XOREQ(OPERATOR),

	/** Delimiters. */
	APOSTROPHE(ETokenClass.DELIMITER),
	BACKSLASH(ETokenClass.DELIMITER), COLON(ETokenClass.DELIMITER), COMMA(ETokenClass.DELIMITER),
	DOLLAR(ETokenClass.DELIMITER), DOT(ETokenClass.DELIMITER), DOUBLE_COLON(ETokenClass.DELIMITER),
	ELLIPSIS(ETokenClass.DELIMITER), LBRACE(ETokenClass.DELIMITER), LBRACK(ETokenClass.DELIMITER),
	LPAREN(ETokenClass.DELIMITER), RBRACE(ETokenClass.DELIMITER), RBRACK(ETokenClass.DELIMITER),
	RPAREN(ETokenClass.DELIMITER), SCOPE(ETokenClass.DELIMITER), SEMICOLON(ETokenClass.DELIMITER),

	/** Line ends of line-based languages. */
	EOL(WHITESPACE),

	/** Preprocessor directives. */
	PREPROCESSOR_DIRECTIVE(SPECIAL), PREPROCESSOR_INCLUDE(SPECIAL);

	/** All token types of class {@link ETokenClass#LITERAL}. */
	public static final Set<ETokenType> LITERALS = typesOfClass(ETokenClass.LITERAL);

	/** All token types of class {@link ETokenClass#IDENTIFIER}. */
	public static final Set<ETokenType> IDENTIFIERS = typesOfClass(ETokenClass.IDENTIFIER);

	/** The class of this token type. */
	private final ETokenClass tokenClass;

	/** Constructor for keywords. */
	ETokenType() {
		this(ETokenClass.KEYWORD);
	}

	/** Constructor. */
	ETokenType(ETokenClass tokenClass) {
		this.tokenClass = tokenClass;
	}

	/** Returns the class of this token type. */
	public ETokenClass getTokenClass() {
		return tokenClass;
	}

	/** Returns whether this is a keyword. */
	public boolean isKeyword() {
		return tokenClass == ETokenClass.KEYWORD;
	}

	/** Returns whether this is an operator. */
	public boolean isOperator() {
		return tokenClass == ETokenClass.OPERATOR;
	}

	/** Returns whether this is an identifier. */
	public boolean isIdentifier() {
		return tokenClass == ETokenClass.IDENTIFIER;
	}

	/** Returns whether this is a literal. */
	public boolean isLiteral() {
		return tokenClass == ETokenClass.LITERAL;
	}

	/** Returns the (unmodifiable) set of all token types of the given class. */
	private static Set<ETokenType> typesOfClass(ETokenClass tokenClass) {
		EnumSet<ETokenType> result = EnumSet.noneOf(ETokenType.class);
		for (ETokenType type : values()) {
			if (type.tokenClass == tokenClass) {
				result.add(type);
			}
		}
		return Collections.unmodifiableSet(result);
	}

	/** The coarse classes of token types. */
	public enum ETokenClass {

		/** Reserved words of a language. */
		KEYWORD,

		/** Names of variables, types, methods, etc. */
		IDENTIFIER,

		/** Literal values such as numbers and strings. */
		LITERAL,

		/** Operators such as '+' or '=='. */
		OPERATOR,

		/** Delimiters such as parentheses, commas or semicolons. */
		DELIMITER,

		/** Significant white space, such as line ends in line-based languages. */
		WHITESPACE,

		/** Special tokens such as preprocessor directives. */
		SPECIAL,

		/** Tokens that do not come from the text but are inserted by tools. */
		SYNTHETIC
	}
}
