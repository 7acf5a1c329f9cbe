package eu.galriro.check.framework.scanner;

import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.EOL;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.ILookahead;

/**
 * The languages known to the scanners, with their readable name, case sensitivity, file extensions and the token
 * types that end a statement.
 */
public enum ELanguage {

	/** SAP ABAP. */
	ABAP("ABAP", false, true, EnumSet.of(DOT), "abap"),

	/** Ada. */
	ADA("Ada", false, true, EnumSet.of(SEMICOLON), "ada", "adb", "ads"),

	/** COBOL. */
	COBOL("COBOL", false, true, EnumSet.of(DOT), "cbl", "cob", "cpy"),

	/** C and C++. */
	CPP("C/C++", true, true, EnumSet.of(SEMICOLON, LBRACE, RBRACE), "cpp", "cc", "cxx", "c", "h", "hpp", "hh", "hxx",
			"inl"),

	/** C#. */
	CS("C#", true, true, EnumSet.of(SEMICOLON, LBRACE, RBRACE), "cs"),

	/** Delphi (Object Pascal). */
	DELPHI("Delphi", false, true, EnumSet.of(SEMICOLON), "pas", "dpr"),

	/** Fortran. */
	FORTRAN("Fortran", false, true, EnumSet.of(EOL, SEMICOLON), "f", "for", "f90", "f95", "f03"),

	/** Gosu. */
	GOSU("Gosu", true, true, EnumSet.of(SEMICOLON, LBRACE, RBRACE), "gs", "gsx", "gst"),

	/** Groovy. */
	GROOVY("Groovy", true, true, EnumSet.of(SEMICOLON, LBRACE, RBRACE), "groovy"),

	/** SAP HANA views. */
	HANA_VIEW("HANA View", true, false, EnumSet.of(SEMICOLON), "calculationview", "analyticview", "attributeview"),

	/** IEC 61131-3 Structured Text. */
	IEC61131("IEC 61131-3 ST", false, true, EnumSet.of(SEMICOLON), "st", "scl"),

	/** Java. */
	JAVA("Java", true, true, EnumSet.of(SEMICOLON, LBRACE, RBRACE), "java"),

	/** JavaScript. */
	JAVASCRIPT("JavaScript", true, true, EnumSet.of(SEMICOLON, LBRACE, RBRACE), "js"),

	/** Generic line-based text, one statement per line. */
	LINE("Line", true, false, EnumSet.of(EOL)),

	/** Magik. */
	MAGIK("Magik", true, true, EnumSet.of(EOL, SEMICOLON), "magik"),

	/** Matlab. */
	MATLAB("Matlab", true, true, EnumSet.of(EOL, SEMICOLON), "m"),

	/** Natural-language requirements. */
	NL_REQUIREMENTS("Requirements", false, false, EnumSet.of(DOT)),

	/** Natural-language tests. */
	NL_TESTS("Natural language tests", false, false, EnumSet.of(DOT)),

	/** OpenCL. */
	OPEN_CL("OpenCL", true, true, EnumSet.of(SEMICOLON, LBRACE, RBRACE), "cl"),

	/** OpenText OScript. */
	OSCRIPT("OScript", false, true, EnumSet.of(EOL, SEMICOLON), "osx", "os"),

	/** PHP. */
	PHP("PHP", true, true, EnumSet.of(SEMICOLON, LBRACE, RBRACE), "php"),

	/** Oracle PL/SQL. */
	PLSQL("PL/SQL", false, true, EnumSet.of(SEMICOLON), "sql", "pls", "pkb", "pks"),

	/** Python. */
	PYTHON("Python", true, true, EnumSet.of(EOL, SEMICOLON), "py"),

	/** Rust. */
	RUST("Rust", true, true, EnumSet.of(SEMICOLON, LBRACE, RBRACE), "rs"),

	/** Simulink models. */
	SIMULINK("Simulink", true, false, EnumSet.of(SEMICOLON), "mdl", "slx"),

	/** SAP HANA SQLScript. */
	SQLSCRIPT("SQLScript", false, true, EnumSet.of(SEMICOLON), "hdbprocedure", "hdbfunction", "hdbscalarfunction",
			"hdbtablefunction"),

	/** Swift. */
	SWIFT("Swift", true, true, EnumSet.of(SEMICOLON, LBRACE, RBRACE), "swift"),

	/** Plain text. */
	TEXT("Text", true, false, EnumSet.of(DOT), "txt"),

	/** Visual Basic. */
	VB("Visual Basic", false, true, EnumSet.of(EOL), "vb"),

	/** XML (including the architecture definitions, which are XML files). */
	XML("XML", true, false, EnumSet.noneOf(ETokenType.class), "xml", "architecture"),

	/** Xtend. */
	XTEND("Xtend", true, true, EnumSet.of(SEMICOLON, LBRACE, RBRACE), "xtend");

	/** Maps lower-case file extensions to languages. */
	private static final Map<String, ELanguage> BY_EXTENSION = new HashMap<>();

	static {
		// Enum constructors may not touch this non-constant static map, so it is filled here after
		// all constants exist. An extension listed twice would map to the later language.
		for (ELanguage language : values()) {
			for (String extension : language.fileExtensions) {
				BY_EXTENSION.put(extension, language);
			}
		}
	}

	/** The name shown to users. */
	private final String readableName;

	/** Whether identifiers and keywords are case sensitive. */
	private final boolean caseSensitive;

	/** Whether the language has methods (or comparable units such as procedures and sections). */
	private final boolean hasMethods;

	/** The oracle that finds statement ends. */
	private final IStatementOracle statementOracle;

	/** The file extensions (lower case, without dot). */
	private final List<String> fileExtensions;

	/** Constructor. */
	ELanguage(String readableName, boolean caseSensitive, boolean hasMethods, Set<ETokenType> statementEnds,
			String... fileExtensions) {
		this.readableName = readableName;
		this.caseSensitive = caseSensitive;
		this.hasMethods = hasMethods;
		this.statementOracle = new IStatementOracle() {
			@Override
			public <X extends Exception> boolean isEndOfStatementToken(ETokenType tokenType,
					ILookahead<IToken, X> lookahead) {
				// Only the token type decides; the lookahead is ignored. XML has an empty set, so
				// no token ends a statement there.
				return statementEnds.contains(tokenType);
			}
		};
		// LINE and the natural-language constants have no extensions and cannot be found by
		// extension.
		this.fileExtensions = Collections.unmodifiableList(Arrays.asList(fileExtensions));
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns whether identifiers and keywords of this language are case sensitive. */
	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/** Returns the file extensions (lower case, without dot) of this language. */
	public List<String> getFileExtensions() {
		return fileExtensions;
	}

	/** Returns the oracle that decides which tokens end a statement. */
	public IStatementOracle getStatementOracle() {
		return statementOracle;
	}

	/** Returns whether the given language has methods (or comparable units). */
	public static boolean languageHasMethods(ELanguage language) {
		return language.hasMethods;
	}

	/**
	 * Returns the language for a file extension (with or without leading dot; a whole file name or path is also
	 * accepted, then the part after its last dot is used) or null if the extension is unknown.
	 */
	public static ELanguage fromFileExtension(String extension) {
		// Without a dot, the whole string is the key. For example, "src/A.JAVA" gives "java", so
		// JAVA. A trailing dot gives an empty key and null.
		String key = extension.substring(extension.lastIndexOf('.') + 1);
		// Locale.ROOT keeps lower-casing independent of the default locale.
		return BY_EXTENSION.get(key.toLowerCase(Locale.ROOT));
	}

	/**
	 * Returns the language of the file with the given path: C/C++ for a file without extension (as the repository
	 * crawl reads it), else that of its extension or null if the extension is unknown.
	 */
	public static ELanguage fromPath(String path) {
		// Only '/' separates directories. "lib/vector" gives CPP, while ".gitignore" has a dot and
		// gives null.
		String fileName = path.substring(path.lastIndexOf('/') + 1);
		if (fileName.indexOf('.') < 0) {
			return CPP;
		}
		return fromFileExtension(fileName);
	}
}
