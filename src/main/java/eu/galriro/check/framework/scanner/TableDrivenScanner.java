package eu.galriro.check.framework.scanner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One scanner for all languages, driven by a per-language table of lexical rules (white space, comments, string and
 * number literals, words, operators). Words are looked up in the keyword table of the language (case-insensitively
 * for case-insensitive languages); everything else that looks like a word is an {@link ETokenType#IDENTIFIER}.
 * Comments are skipped. Fixed-format COBOL areas and ABAP comment lines are blanked before scanning, so offsets and
 * line numbers always refer to the original text.
 */
/* package */class TableDrivenScanner implements IScanner {

	/** How the text matched by a rule is handled. */
	private enum ERuleKind {
		/** Skipped (white space, comments). */
		SKIP,
		/** A token of the rule's fixed type. */
		TOKEN,
		/** A token of the rule's fixed type, only where an operand may start (not after an operand). */
		OPERAND,
		/** A word: keyword or identifier. */
		WORD,
		/** An operator or delimiter, typed by the language's operator table. */
		OPERATOR,
		/** A line end: {@link ETokenType#EOL} in line-based languages, skipped otherwise. */
		NEWLINE,
		/** A preprocessor line (only if it starts the line). */
		PREPROCESSOR,
		/** A lexical error. */
		ERROR
	}

	/** A lexical rule: a pattern, how to handle it and the token type or error message. */
	private static class Rule {

		/** The pattern matched at the current position. */
		private final Pattern pattern;

		/** The kind of the rule. */
		private final ERuleKind kind;

		/** The token type for {@link ERuleKind#TOKEN}. */
		private final ETokenType type;

		/** The message for {@link ERuleKind#ERROR}. */
		private final String message;

		/** Constructor. */
		private Rule(String regex, ERuleKind kind, ETokenType type, String message) {
			this.pattern = Pattern.compile(regex);
			this.kind = kind;
			this.type = type;
			this.message = message;
		}
	}

	/** The lexical syntax of a language. */
	private static class Syntax {

		/** The rules, tried in order. */
		private final List<Rule> rules = new ArrayList<>();

		/** Keywords by normalized text (see {@link TableDrivenScanner#keywordKey(String)}). */
		private final Map<String, ETokenType> keywords = new HashMap<>();

		/** Operators and delimiters by text. */
		private final Map<String, ETokenType> operators = new HashMap<>(DEFAULT_OPERATORS);

		/** Whether line ends are significant ({@link ETokenType#EOL}). */
		private boolean lineBased;

		/** Whether "class" after a dot is a {@link ETokenType#CLASS_LITERAL} (Java-like languages). */
		private boolean classLiterals;

		/** Pattern of comment lines that are blanked before scanning (may be null). */
		private Pattern commentLines;

		/** Whether COBOL fixed-format areas are blanked before scanning. */
		private boolean cobolFixedFormat;

		/** Whether unknown characters are skipped silently (prose-like languages) instead of being errors. */
		private boolean lenient;

		/** Adds a rule. */
		private Syntax rule(String regex, ERuleKind kind, ETokenType type) {
			rules.add(new Rule(regex, kind, type, null));
			return this;
		}

		/** Adds rules skipping line comments starting with one of the given prefixes. */
		private Syntax lineComments(String... prefixes) {
			for (String prefix : prefixes) {
				rule(Pattern.quote(prefix) + "[^\n]*", ERuleKind.SKIP, null);
			}
			return this;
		}

		/** Adds rules skipping block comments, with an error for unterminated ones. */
		private Syntax blockComment(String open, String close) {
			rule(Pattern.quote(open) + "(?s:.*?)" + Pattern.quote(close), ERuleKind.SKIP, null);
			rules.add(new Rule(Pattern.quote(open) + "(?s:.*)", ERuleKind.ERROR, null, "Unterminated comment"));
			return this;
		}

		/**
		 * Adds keywords given as space-separated words; a word maps to the token type of its upper-case name ('-'
		 * replaced by '_'), "word=TYPE" maps to the given type.
		 */
		private Syntax keywords(String words) {
			for (String word : words.trim().split("\\s+")) {
				String[] parts = word.split("=");
				String typeName = parts.length > 1 ? parts[1] : parts[0].toUpperCase(Locale.ROOT).replace('-', '_');
				keywords.put(parts[0], ETokenType.valueOf(typeName));
			}
			return this;
		}

		/** Adds or overrides operators, given as space-separated pairs of text and type name. */
		private Syntax operators(String definitions) {
			putOperators(operators, definitions);
			return this;
		}

		/** Adds a rule for preprocessor lines (with backslash continuation lines). */
		private Syntax preprocessor() {
			return rule("#(?:[^\n\\\\]|\\\\(?s:.))*", ERuleKind.PREPROCESSOR, null);
		}

		/** Adds the number, word, operator and fallback rules that end every rule list. */
		private Syntax finish(String wordRegex) {
			rule("0[xX][0-9a-fA-F_]+[lLuU]*", ERuleKind.TOKEN, ETokenType.INTEGER_LITERAL);
			rule("(?:\\d[\\d_]*)?\\.\\d[\\d_]*(?:[eE][+-]?\\d+)?[fFdDmM]?|\\d[\\d_]*(?:[eE][+-]?\\d+[fFdDmM]?|[fFdDmM])",
					ERuleKind.TOKEN, ETokenType.FLOATING_POINT_LITERAL);
			rule("\\d[\\d_]*[lLuU]*", ERuleKind.TOKEN, ETokenType.INTEGER_LITERAL);
			rule(wordRegex, ERuleKind.WORD, null);
			List<String> texts = new ArrayList<>(operators.keySet());
			texts.sort(Comparator.comparingInt(String::length).reversed());
			StringBuilder regex = new StringBuilder();
			for (String text : texts) {
				regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(text));
			}
			rule(regex.toString(), ERuleKind.OPERATOR, null);
			if (lenient) {
				rule(".", ERuleKind.SKIP, null);
			} else {
				rules.add(new Rule(".", ERuleKind.ERROR, null, "Unexpected character"));
			}
			return this;
		}
	}

	/** The operators and delimiters shared by most languages. */
	private static final Map<String, ETokenType> DEFAULT_OPERATORS = new HashMap<>();

	/** Syntax per language. */
	private static final Map<ELanguage, Syntax> SYNTAXES = new EnumMap<>(ELanguage.class);

	/** White space except line ends. */
	private static final String WHITESPACE = "[ \\t\\f\\u000B\\r]+";

	/** Word of most languages. */
	private static final String WORD = "[\\p{L}_][\\p{L}\\p{N}_]*";

	/** Word of Java-like languages (may contain '$'). */
	private static final String JAVA_WORD = "[\\p{L}_$][\\p{L}\\p{N}_$]*";

	/** C-style double-quoted string with backslash escapes. */
	private static final String C_STRING = "\"(?:[^\"\\\\\\n]|\\\\.)*\"";

	/** C-style single-quoted literal with backslash escapes. */
	private static final String C_CHAR = "'(?:[^'\\\\\\n]|\\\\.)*'";

	/** Single-quoted string with doubled quotes as escape. */
	private static final String SQL_STRING = "'(?:[^']|'')*'";

	/** Double-quoted string with doubled quotes as escape. */
	private static final String DOUBLED_DQ_STRING = "\"(?:[^\"\\n]|\"\")*\"";

	/** Tokens other than literals and identifiers that end an operand. */
	private static final Set<ETokenType> OPERAND_ENDS = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE, ETokenType.THIS, ETokenType.SUPER, ETokenType.TRANSPOSE);

	/** Keywords of C and C++ (also the base of OpenCL). */
	private static final String C_KEYWORDS = "bool break case catch char class const continue default delete do "
			+ "double else enum float for goto if int long new private protected public return short static "
			+ "switch this throw try union using void while true=BOOLEAN_LITERAL false=BOOLEAN_LITERAL "
			+ "nullptr=NULL_LITERAL";

	/** Keywords of Java (also the base of Groovy and Xtend). */
	private static final String JAVA_KEYWORDS = "abstract assert boolean break byte case catch char class const continue "
			+ "default do double else enum final finally float for goto if import int interface long new package "
			+ "private protected public return short static super switch this throw transient try void while "
			+ "true=BOOLEAN_LITERAL false=BOOLEAN_LITERAL null=NULL_LITERAL";

	static {
		putOperators(DEFAULT_OPERATORS, "( LPAREN ) RPAREN [ LBRACK ] RBRACK { LBRACE } RBRACE ; SEMICOLON "
				+ ", COMMA . DOT ... ELLIPSIS : COLON :: DOUBLE_COLON ? QUESTION @ AT_OPERATOR $ DOLLAR \\ BACKSLASH "
				+ "= EQ == EQEQ != NE < LT > GT <= LE >= GE + PLUS - MINUS * MULT / DIV % MOD ++ PLUSPLUS -- MINUSMINUS += PLUSEQ "
				+ "-= MINUSEQ *= MULTEQ /= DIVEQ %= MODEQ ^= XOREQ &= ANDEQ |= OREQ **= POWEREQ << LSHIFT && ANDAND "
				+ "|| OROR & AND | OR ^ XOR ! NOT ~ TILDE -> ARROW => EQGT");
		createSyntaxes();
	}

	/** Puts operators, given as space-separated pairs of text and type name, into the map. */
	private static void putOperators(Map<String, ETokenType> operators, String definitions) {
		String[] parts = definitions.split(" ");
		for (int i = 0; i < parts.length; i += 2) {
			operators.put(parts[i], ETokenType.valueOf(parts[i + 1]));
		}
	}

	/** Fills {@link #SYNTAXES}. */
	private static void createSyntaxes() {
		for (ELanguage language : new ELanguage[] { ELanguage.JAVA, ELanguage.GROOVY, ELanguage.XTEND }) {
			Syntax java = syntax(language).lineComments("//").blockComment("/*", "*/");
			java.rule("\"\"\"(?s:.*?)\"\"\"", ERuleKind.TOKEN, ETokenType.STRING_LITERAL);
			if (language == ELanguage.XTEND) {
				java.rule("'''(?s:.*?)'''", ERuleKind.TOKEN, ETokenType.STRING_LITERAL);
			}
			java.rule(C_STRING, ERuleKind.TOKEN, ETokenType.STRING_LITERAL);
			java.rule(C_CHAR, ERuleKind.TOKEN, language == ELanguage.JAVA ? ETokenType.CHARACTER_LITERAL
					: ETokenType.STRING_LITERAL);
			java.classLiterals = true;
			java.keywords(JAVA_KEYWORDS).finish(JAVA_WORD);
		}
		syntax(ELanguage.CS).lineComments("//").blockComment("/*", "*/").preprocessor()
				.rule("@\"(?:[^\"]|\"\")*\"", ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.rule("\\$?" + C_STRING, ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.rule(C_CHAR, ERuleKind.TOKEN, ETokenType.CHARACTER_LITERAL)
				.keywords("abstract as bool break byte case catch char class const continue decimal default delegate "
						+ "do double else enum finally float for get goto if in int interface internal is lock long "
						+ "new object override private protected public readonly return sbyte set short static "
						+ "string switch this throw try typeof uint ulong ushort using var void while "
						+ "true=BOOLEAN_LITERAL false=BOOLEAN_LITERAL null=NULL_LITERAL")
				.operators(":: SCOPE").finish("@?" + WORD);
		syntax(ELanguage.CPP).lineComments("//").blockComment("/*", "*/").preprocessor()
				.rule("[LuU]?8?" + C_STRING, ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.rule(C_CHAR, ERuleKind.TOKEN, ETokenType.CHARACTER_LITERAL).keywords(C_KEYWORDS)
				.operators(":: SCOPE -> POINTERTO").finish(WORD);
		syntax(ELanguage.OPEN_CL).lineComments("//").blockComment("/*", "*/").preprocessor()
				.rule(C_STRING, ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.rule(C_CHAR, ERuleKind.TOKEN, ETokenType.CHARACTER_LITERAL).keywords(C_KEYWORDS)
				.keywords("kernel __kernel=KERNEL global __global=GLOBAL local __local=LOCAL __private=PRIVATE "
						+ "constant __constant=CONSTANT read_only=READONLY __read_only=READONLY write_only=WRITEONLY "
						+ "__write_only=WRITEONLY read_write=READWRITE __read_write=READWRITE half uchar ushort uint "
						+ "ulong size_t ptrdiff_t intptr_t uintptr_t")
				.operators(":: SCOPE -> POINTERTO").finish(WORD);
		syntax(ELanguage.GOSU).lineComments("//").blockComment("/*", "*/")
				.rule(C_STRING, ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.rule(C_CHAR, ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.keywords("abstract and as break case catch class construct continue default delegate do else "
						+ "enhancement enum final finally for function get if in index interface internal new not or "
						+ "override package private property protected public return set static structure super "
						+ "switch this throw transient try typeof uses var void while with true=BOOLEAN_LITERAL "
						+ "false=BOOLEAN_LITERAL null=NULL_LITERAL")
				.operators("@ AT").finish(WORD);
		for (ELanguage language : new ELanguage[] { ELanguage.JAVASCRIPT, ELanguage.PHP, ELanguage.RUST,
				ELanguage.SWIFT }) {
			Syntax syntax = syntax(language).lineComments("//").blockComment("/*", "*/")
					.rule(C_STRING, ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
					.rule(language == ELanguage.RUST ? "'(?:[^'\\\\\\n]|\\\\(?:x[0-9a-fA-F]{2}|u\\{[0-9a-fA-F_]+\\}|.))'"
							: C_CHAR, ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
					.keywords("break case catch class const continue default do else enum for function if import "
							+ "in let new return static super switch this throw try typeof var void while "
							+ "true=BOOLEAN_LITERAL false=BOOLEAN_LITERAL null=NULL_LITERAL");
			if (language == ELanguage.PHP) {
				syntax.lineComments("#").finish("\\$?" + WORD);
			} else {
				if (language == ELanguage.RUST) {
					syntax.rule("'" + WORD, ERuleKind.TOKEN, ETokenType.IDENTIFIER);
				}
				if (language == ELanguage.JAVASCRIPT) {
					syntax.rule("/(?![*/])(?:[^/\\\\\\n\\[]|\\\\.|\\[(?:[^\\]\\\\\\n]|\\\\.)*\\])+/[a-z]*", ERuleKind.OPERAND,
							ETokenType.REGEX_LITERAL);
				}
				syntax.rule("`(?:[^`\\\\]|\\\\.)*`", ERuleKind.TOKEN, ETokenType.STRING_LITERAL).finish(JAVA_WORD);
			}
		}
		Syntax abap = syntax(ELanguage.ABAP).lineComments("\"");
		abap.commentLines = Pattern.compile("(?m)^\\*[^\\n]*$");
		abap
				.rule("'(?:[^'\\n]|'')*'", ERuleKind.TOKEN, ETokenType.CHARACTER_LITERAL)
				.rule("`(?:[^`\\n]|``)*`", ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.rule("\\|(?:[^|\\\\\\n]|\\\\.)*\\|", ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.keywords("add adjacent and as assert assigning at break buffer by call case catch changing check "
						+ "class clear close continue data dataset default define delete divide do duplicates "
						+ "dynpro else elseif endif eq exceptions exception-table exec exit exporting filter final "
						+ "from function ge generate gt if import importing in include=PREPROCESSOR_INCLUDE index "
						+ "initial insert interface into is key le let line lines lt memory method modify module "
						+ "move multiply ne new not of open optional or others parameter-table perform pool private protected "
						+ "public read receiving reference report return returning screen select set shared sort "
						+ "sql structure submit subroutine subtract system-exceptions table tables terminate textpool times to "
						+ "transaction transporting try update using value when where while with write")
				.operators("<> NE").finish("!?(?:<\\w+>|(?:[A-Za-z_#]|/(?=\\w))[\\w/#]*)"
				+ "(?:-[\\w/#]+)*");
		Syntax cobol = syntax(ELanguage.COBOL).lineComments("*>");
		cobol.cobolFixedFormat = true;
		cobol.rule("(?i)PIC(?:TURE)?(?:\\s+IS)?\\s+(?:[^\\s.,;]|[.,;](?=\\S))+", ERuleKind.TOKEN,
				ETokenType.PICTURE_CLAUSE)
				.rule("(?:[XxNnGgZzBb])?(?:\"(?:[^\"\\n]|\"\")*\"|'(?:[^'\\n]|'')*')", ERuleKind.TOKEN,
						ETokenType.STRING_LITERAL)
				.rule("(?=[0-9-]*[A-Za-z])[A-Za-z0-9](?:[A-Za-z0-9_]|-+(?=[A-Za-z0-9_]))*", ERuleKind.WORD, null)
				.keywords("accept add address advancing after all alphabet alphabetic alphabetic-lower "
						+ "alphabetic-upper and apply as at before browsing by b-and b-not b-or b-xor call class "
						+ "class-id close common compute configuration content converting copy corr corresponding "
						+ "count currency cycle data dbcs decimal-point delegate delete delimited delimiter display "
						+ "divide division down eject else end end-call end-delete end-evaluate end-exec end-if "
						+ "end-of-page end-perform end-read end-rewrite end-search end-start end-string end-unstring "
						+ "end-write entry enum environment eop equal evaluate exception exec exit extend factory "
						+ "false fd file file-control filler formfeed from function function-id giving go goback id "
						+ "identification if ignore in inherits initial initialize input input-output inspect "
						+ "interface into invalid is i-o i-o-control kanji kept key length line lines linkage list "
						+ "local-storage lock merge method method-id move multiple multiply nested next no not null nulls "
						+ "numeric object object-computer of off omitted on open optional or other output overflow "
						+ "page paragraph perform pointer positioning previous procedure program program-id property "
						+ "read reading record recursive reference replacing report repository rerun returning "
						+ "rewrite run same screen sd search section select self sentence set sign size sort "
						+ "source-computer special-names start stop string subtract symbolic tab tallying terminate test "
						+ "through thru times to true unstring until up upon use using value varying wait when with "
						+ "working-storage write write-only writing xml-schema zero zeros=ZERO zeroes=ZERO")
				.operators("<> NE").finish(WORD);
		for (ELanguage language : new ELanguage[] { ELanguage.SQLSCRIPT, ELanguage.PLSQL, ELanguage.HANA_VIEW }) {
			syntax(language).lineComments("--").blockComment("/*", "*/")
					.rule(SQL_STRING, ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
					.rule("\"(?:[^\"]|\"\")*\"", ERuleKind.TOKEN, ETokenType.IDENTIFIER)
					.keywords("all and as by call case default delete do else elseif end exec for from "
							+ "function group having if in insert into is join not null=NULL_LITERAL on or procedure "
							+ "return select set table then union update using when where while with alter begin "
							+ "between break close commit continue create cursor declare definer distinct drop exists "
							+ "exit fetch inout invoker language like loop open order out reads replace returns "
							+ "rollback security sql values view")
					.operators("<> NE").finish(WORD + "(?:[#$][\\p{L}\\p{N}_]*)*");
		}
		syntax(ELanguage.IEC61131).lineComments("//").blockComment("(*", "*)").blockComment("/*", "*/")
				.rule("'(?:[^'$]|\\$.)*'", ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.rule("\"(?:[^\"$]|\\$.)*\"", ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.keywords("algorithm algorithm_block and bool by byte case constant date do else elsif=ELSEIF "
						+ "end_algorithm end_algorithm_block end_function end_function_block end_if end_program exit "
						+ "false=BOOLEAN_LITERAL for function function_block if int mod=MOD not of or program real "
						+ "repeat return string then to true=BOOLEAN_LITERAL until var while xor")
				// block ends and variable sections that have no token types of their own
				.keywords("end_case=END end_for=END end_repeat=END end_struct=END end_type=END end_var=END "
						+ "end_while=END var_global=VAR var_in_out=VAR var_input=VAR var_output=VAR var_temp=VAR")
				.operators("<> NE").finish(WORD);
		Syntax oscript = syntax(ELanguage.OSCRIPT).lineComments("//").blockComment("/*", "*/").preprocessor()
				.rule(DOUBLED_DQ_STRING, ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.rule("'(?:[^'\\n]|'')*'", ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.keywords("addfeature and assoc boolean break breakif by case continue continueif date default define "
						+ "do downto dynamic else elseif end endif endscript final for function goto if ifdef ifndef "
						+ "in inherits integer interface list name nodebug none not object or override package parent "
						+ "private public real repeat return script set string super switch then this to undefined "
						+ "until using void while true=BOOLEAN_LITERAL false=BOOLEAN_LITERAL");
		oscript.lineBased = true;
		oscript.operators("= EQUAL == EQ <> NE && AND || OR").finish(WORD);
		Syntax python = lineBasedSyntax(ELanguage.PYTHON, "#");
		// a line end spans the blank and comment lines after it, so the indentation of the next line can be told
		python.rules.add(1, new Rule("\\n(?:[ \\t\\f\\r]*(?:#[^\\n]*)?\\n)*", ERuleKind.NEWLINE, null, null));
		python.rule("[rRbBuUfF]{0,2}(?:\"\"\"(?s:.*?)\"\"\"|'''(?s:.*?)''')", ERuleKind.TOKEN,
				ETokenType.STRING_LITERAL).rule("[rRbBuUfF]{0,2}(?:" + C_STRING + "|" + C_CHAR + ")", ERuleKind.TOKEN,
						ETokenType.STRING_LITERAL)
				.keywords("and as assert break class continue def=FUNCTION else for from if import in is not or "
						+ "return try while with True=BOOLEAN_LITERAL False=BOOLEAN_LITERAL None=NULL_LITERAL")
				.finish(WORD);
		lineBasedSyntax(ELanguage.VB, "'").rule(DOUBLED_DQ_STRING, ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.keywords("and as class const do else elseif end for function if imports in is new not or "
						+ "return select then to while with true=BOOLEAN_LITERAL false=BOOLEAN_LITERAL")
				.operators("<> NE").finish(WORD);
		lineBasedSyntax(ELanguage.MAGIK, "#").rule(DOUBLED_DQ_STRING, ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.finish(WORD);
		lineBasedSyntax(ELanguage.MATLAB, "%").rule(DOUBLED_DQ_STRING, ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.rule("'(?:[^'\\n]|'')*'", ERuleKind.OPERAND, ETokenType.STRING_LITERAL)
				.operators("' TRANSPOSE .' TRANSPOSE").finish(WORD);
		lineBasedSyntax(ELanguage.FORTRAN, "!").rule(DOUBLED_DQ_STRING, ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.rule("'(?:[^'\\n]|'')*'", ERuleKind.TOKEN, ETokenType.STRING_LITERAL).finish(WORD);
		// a character literal holds one character; '(' after a name is the tick of a qualified expression, so it is a
		// character literal only where an operand may start; any other apostrophe is the tick of an attribute
		syntax(ELanguage.ADA).lineComments("--").rule("'[^(\\n]'", ERuleKind.TOKEN, ETokenType.CHARACTER_LITERAL)
				.rule("'\\('", ERuleKind.OPERAND, ETokenType.CHARACTER_LITERAL)
				.rule(DOUBLED_DQ_STRING, ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.rule("\\d[\\d_]*#[\\da-fA-F_]+#(?:[eE]\\+?\\d+)?", ERuleKind.TOKEN, ETokenType.INTEGER_LITERAL)
				.rule("\\d[\\d_]*#[\\da-fA-F_]+\\.[\\da-fA-F_]+#(?:[eE][+-]?\\d+)?", ERuleKind.TOKEN,
						ETokenType.FLOATING_POINT_LITERAL)
				.keywords("and case else end exit for function if in is not null=NULL_LITERAL of "
						+ "or others package procedure return then use when while with")
				.operators("/= NE <> NE ' APOSTROPHE").finish(WORD);
		syntax(ELanguage.DELPHI).lineComments("//").blockComment("{", "}").blockComment("(*", "*)")
				.rule("'(?:[^'\\n]|'')*'", ERuleKind.TOKEN, ETokenType.STRING_LITERAL)
				.keywords("and case class const do else end for function if in interface not of or procedure "
						+ "program repeat then to until uses var while with")
				.operators("<> NE").finish(WORD);
		for (ELanguage language : new ELanguage[] { ELanguage.TEXT, ELanguage.LINE, ELanguage.XML,
				ELanguage.SIMULINK, ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS }) {
			Syntax syntax = syntax(language);
			syntax.lenient = true;
			syntax.lineBased = language == ELanguage.LINE;
			if (language == ELanguage.XML) {
				syntax.blockComment("<!--", "-->");
			}
			syntax.rule(C_STRING, ERuleKind.TOKEN, ETokenType.STRING_LITERAL).finish(WORD);
		}
	}

	/** Creates and registers the syntax of a language, starting with white space and line end rules. */
	private static Syntax syntax(ELanguage language) {
		Syntax syntax = new Syntax();
		SYNTAXES.put(language, syntax);
		return syntax.rule(WHITESPACE, ERuleKind.SKIP, null).rule("\n", ERuleKind.NEWLINE, null);
	}

	/** Creates and registers the syntax of a line-based language with the given line comment prefix. */
	private static Syntax lineBasedSyntax(ELanguage language, String commentPrefix) {
		Syntax syntax = syntax(language).lineComments(commentPrefix);
		syntax.lineBased = true;
		return syntax;
	}

	/** The language being scanned. */
	private final ELanguage language;

	/** The syntax of the language. */
	private final Syntax syntax;

	/** The text being scanned (with blanked areas). */
	private final String text;

	/** The origin id attached to the tokens. */
	private final String originId;

	/** One matcher per rule of the syntax. */
	private final Matcher[] matchers;

	/** The current offset. */
	private int offset = 0;

	/** The (zero-based) line of the current offset. */
	private int line = 0;

	/** The type of the last token returned (or null). */
	private ETokenType lastType = null;

	/** Constructor. */
	/* package */TableDrivenScanner(ELanguage language, String text, String originId) {
		this.language = language;
		this.syntax = SYNTAXES.get(language);
		this.text = blank(text);
		this.originId = originId;
		this.matchers = new Matcher[syntax.rules.size()];
		for (int i = 0; i < matchers.length; i++) {
			matchers[i] = syntax.rules.get(i).pattern.matcher(this.text);
		}
	}

	/** {@inheritDoc} */
	@Override
	public IToken getNextToken() throws ScannerException {
		while (offset < text.length()) {
			for (int i = 0; i < matchers.length; i++) {
				Matcher matcher = matchers[i].region(offset, text.length());
				if (!matcher.lookingAt() || matcher.end() == offset) {
					continue;
				}
				Rule rule = syntax.rules.get(i);
				if (rule.kind == ERuleKind.PREPROCESSOR && !atLineStart()
						|| rule.kind == ERuleKind.OPERAND && !operandMayStart()) {
					continue;
				}
				IToken token = handle(rule, matcher.end());
				if (token != null) {
					lastType = token.getType();
					return token;
				}
				break;
			}
		}
		return null;
	}

	/** Handles the text matched by a rule up to the given end; returns the resulting token or null. */
	private IToken handle(Rule rule, int end) throws ScannerException {
		int startLine = line;
		int start = offset;
		String tokenText = text.substring(start, end);
		for (int i = start; i < end; i++) {
			if (text.charAt(i) == '\n') {
				line++;
			}
		}
		offset = end;
		switch (rule.kind) {
		case TOKEN:
		case OPERAND:
			return new Token(rule.type, tokenText, start, startLine, language, originId);
		case WORD:
			return new Token(wordType(tokenText), tokenText, start, startLine, language, originId);
		case OPERATOR:
			return new Token(syntax.operators.get(tokenText), tokenText, start, startLine, language, originId);
		case NEWLINE:
			if (syntax.lineBased && lastType != null && lastType != ETokenType.EOL) {
				return new Token(ETokenType.EOL, tokenText, start, startLine, language, originId);
			}
			return null;
		case PREPROCESSOR:
			ETokenType type = ETokenType.PREPROCESSOR_DIRECTIVE;
			if (tokenText.matches("#\\s*(?:include|import)\\b(?s:.*)")) {
				type = ETokenType.PREPROCESSOR_INCLUDE;
			}
			return new Token(type, tokenText, start, startLine, language, originId);
		case ERROR:
			throw new ScannerException(rule.message + " at line " + (startLine + 1) + ": " + abbreviate(tokenText),
					startLine);
		default:
			return null;
		}
	}

	/** Returns the type of a word: keyword type, class literal or identifier. */
	private ETokenType wordType(String word) {
		if (syntax.classLiterals && lastType == ETokenType.DOT && word.equals("class")) {
			return ETokenType.CLASS_LITERAL;
		}
		ETokenType type = syntax.keywords.get(keywordKey(word));
		if (type == null) {
			return ETokenType.IDENTIFIER;
		}
		return type;
	}

	/** Returns the key of a word in the keyword table. */
	private String keywordKey(String word) {
		if (language.isCaseSensitive()) {
			return word;
		}
		return word.toLowerCase(Locale.ROOT);
	}

	/** Returns whether an operand may start here, i.e. the last token does not end an operand. */
	private boolean operandMayStart() {
		return lastType == null || !lastType.isLiteral() && !lastType.isIdentifier() && !OPERAND_ENDS.contains(lastType);
	}

	/** Returns whether only white space precedes the current offset on its line. */
	private boolean atLineStart() {
		for (int i = offset - 1; i >= 0 && text.charAt(i) != '\n'; i--) {
			if (!Character.isWhitespace(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** Returns the text with comment lines (and COBOL fixed-format areas) replaced by spaces. */
	private String blank(String original) {
		if (syntax.commentLines == null && !syntax.cobolFixedFormat) {
			return original;
		}
		char[] chars = original.toCharArray();
		int lineStart = 0;
		while (lineStart <= chars.length) {
			int lineEnd = original.indexOf('\n', lineStart);
			if (lineEnd < 0) {
				lineEnd = chars.length;
			}
			if (syntax.cobolFixedFormat) {
				blankCobolLine(original, chars, lineStart, lineEnd);
			} else if (syntax.commentLines.matcher(original.substring(lineStart, lineEnd)).matches()) {
				blankRange(chars, lineStart, lineEnd);
			}
			lineStart = lineEnd + 1;
		}
		return new String(chars);
	}

	/**
	 * Blanks the areas of a fixed-format COBOL line: the sequence area (columns 1-6), the indicator (column 7, the
	 * whole line for comment indicators '*' and '/' and debug lines 'D') and, if the line carries sequence numbers,
	 * everything after column 72. Lines whose first six characters are not digits or blanks, or whose column 7 is no
	 * indicator, are taken as free format and left alone.
	 */
	private static void blankCobolLine(String original, char[] chars, int lineStart, int lineEnd) {
		if (lineEnd - lineStart < 7 || !original.substring(lineStart, lineStart + 6).matches("[0-9 ]{6}")) {
			return;
		}
		char indicator = chars[lineStart + 6];
		boolean debug = (indicator == 'D' || indicator == 'd')
				&& (lineEnd - lineStart == 7 || chars[lineStart + 7] == ' ');
		if (indicator == '*' || indicator == '/' || debug) {
			blankRange(chars, lineStart, lineEnd);
		} else if (indicator == ' ' || indicator == '-') {
			blankRange(chars, lineStart, lineStart + 7);
			if (original.substring(lineStart, lineStart + 6).matches("\\d{6}") && lineEnd - lineStart > 72) {
				blankRange(chars, lineStart + 72, lineEnd);
			}
		}
	}

	/** Replaces the characters in the range (end exclusive) by spaces, keeping carriage returns. */
	private static void blankRange(char[] chars, int start, int end) {
		for (int i = start; i < end; i++) {
			if (chars[i] != '\r') {
				chars[i] = ' ';
			}
		}
	}

	/** Returns the first characters of a text for error messages. */
	private static String abbreviate(String text) {
		if (text.length() > 20) {
			return text.substring(0, 20) + "...";
		}
		return text;
	}

	/** A token produced by this scanner; serializable, as scanned elements are stored with their tokens. */
	private static class Token implements IToken, Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		/** The type. */
		private final ETokenType type;

		/** The text. */
		private final String text;

		/** The start offset. */
		private final int offset;

		/** The (zero-based) start line. */
		private final int lineNumber;

		/** The language scanned. */
		private final ELanguage language;

		/** The id of the origin scanned. */
		private final String originId;

		/** Constructor. */
		private Token(ETokenType type, String text, int offset, int lineNumber, ELanguage language, String originId) {
			this.type = type;
			this.text = text;
			this.offset = offset;
			this.lineNumber = lineNumber;
			this.language = language;
			this.originId = originId;
		}

		/** {@inheritDoc} */
		@Override
		public ETokenType getType() {
			return type;
		}

		/** {@inheritDoc} */
		@Override
		public String getText() {
			return text;
		}

		/** {@inheritDoc} */
		@Override
		public int getOffset() {
			return offset;
		}

		/** {@inheritDoc} */
		@Override
		public int getEndOffset() {
			return offset + text.length() - 1;
		}

		/** {@inheritDoc} */
		@Override
		public int getLineNumber() {
			return lineNumber;
		}

		/** {@inheritDoc} */
		@Override
		public ELanguage getLanguage() {
			return language;
		}

		/** {@inheritDoc} */
		@Override
		public String getOriginId() {
			return originId;
		}

		/** Returns type and text (used in log and debug messages). */
		@Override
		public String toString() {
			return type + ": " + text;
		}
	}
}
