package org.solmerio.engine.index.configuration.model;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This enum lists all known analysis tools. Some analysis tools are internal
 * only (e.g. Melnevo Incremental Analysis).
 * 
 * Tool names are unique within a profile as the name is displayed for the user.
 */
public enum EAnalysisTool {

	/** The Incremental Analyzer. */
	MELNEVO("Melnevo", EAnalysisToolCategory.INTERNAL, true, "http://www.melnevo.com/",
			ELanguage.values()),

	/** FindBugs. */
	FINDBUGS("Findbugs", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false, "http://findbugs.sourceforge.net/",
			ELanguage.JAVA),

	/** StyleCop. */
	STYLECOP("StyleCop", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "http://stylecop.codeplex.com/",
			ELanguage.CS),

	/** The compiler's warnings for C# */
	CS_COMPILER("C# Compiler", EAnalysisToolCategory.COMPILER_WARNINGS, false,
			"http://msdn.microsoft.com/en-us/library/ms228296.aspx", ELanguage.CS),

	/** FxCop. */
	FXCOP("FxCop", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false,
			"http://msdn.microsoft.com/en-us/library/bb429476(v=vs.80).aspx", ELanguage.CS, ELanguage.VB),

	/** SpCop. */
	SPCOP("SpCop", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "http://www.spcaf.com/analyzers/spcop/",
			ELanguage.XML),

	/** Clang static analyzer. */
	CLANG("Clang Static Analyzer", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://clang-analyzer.llvm.org/", ELanguage.CPP),

	/** Gimpel PC-Lint. */
	PC_LINT("PC-Lint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "http://www.gimpel.com/html/pcl.htm",
			false, ELanguage.CPP),

	/** Pylint */
	PYLINT("Pylint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "http://www.pylint.org/",
			ELanguage.PYTHON),

	/** SAP Code Inspector */
	CODE_INSPECTOR("Code Inspector", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://help.sap.com/saphelp_nw75/helpdata/en/49/205531d0fc14cfe10000000a42189b/content.htm",
			ELanguage.ABAP),

	/** JaCoCo. */
	JACOCO("JaCoCo", EAnalysisToolCategory.TEST_COVERAGE, false, "http://www.eclemma.org/jacoco/", ELanguage.JAVA, ELanguage.GROOVY),

	/** Cobertura. */
	COBERTURA("Cobertura", EAnalysisToolCategory.TEST_COVERAGE, false, "http://cobertura.github.io/cobertura/",
			ELanguage.JAVA),

	/** gcov. */
	GCOV("gcov", EAnalysisToolCategory.TEST_COVERAGE, false, "http://gcc.gnu.org/onlinedocs/gcc/Gcov.html",
			ELanguage.CPP),

	/** lcov */
	LCOV("lcov", EAnalysisToolCategory.TEST_COVERAGE, false, "http://ltp.sourceforge.net/coverage/lcov.php",
			ELanguage.JAVASCRIPT, ELanguage.CPP),

	/** coverage.py in Cobertura's XML format */
	COVERAGE_PY("coverage.py (Cobertura format)", EAnalysisToolCategory.TEST_COVERAGE, false,
			"https://pypi.python.org/pypi/coverage", ELanguage.PYTHON),

	/** Visual Studio Test Coverage. */
	VISUALSTUDIO_TESTCOVERAGE("Visual Studio Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://msdn.microsoft.com/en-us/vstudio/", ELanguage.CS, ELanguage.CPP, ELanguage.VB),

	/** dotCover */
	DOT_COVER("dotCover", EAnalysisToolCategory.TEST_COVERAGE, false, "https://www.jetbrains.com/dotcover/",
			ELanguage.CS),

	/** XR.Baboon */
	XR_BABOON("XR.Baboon", EAnalysisToolCategory.TEST_COVERAGE, false, "https://github.com/inorton/XR.Baboon",
			ELanguage.CS),

	/** CTC++ test coverage. */
	CTC_TESTCOVERAGE("CTC Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.testwell.fi/ctcdesc.html", ELanguage.CPP),

	/** Bullseye Test Coverage */
	BULLSEYE_TESTCOVERAGE("Bullseye Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.bullseye.com", ELanguage.CPP),

	/** SAP SCOV */
	SAP_SCOV("SAP SCOV", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://help.sap.com/saphelp_nw75/helpdata/en/49/216c634ab514cde10000000a42189b/content.htm",
			ELanguage.ABAP),

	/** ESLint */
	ESLINT("ESLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "http://eslint.org/", false,
			ELanguage.JAVASCRIPT),

	/** TSLint StaticAnalyzer */
	TSLINT("TSLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "https://palantir.github.io/tslint/",
			false, ELanguage.JAVASCRIPT),

	/** Custom external findings together with path like info. */
	CUSTOM("Custom External Findings", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.melnevo.com/", ELanguage.values()),

	/** Roslyn Analyzer */
	ROSLYN("Roslyn Analyzer Findings", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://github.com/dotnet/roslyn", ELanguage.CS, ELanguage.VB),

	/** CPPCHECK */
	CPPCHECK("Cppcheck", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://cppcheck.sourceforge.net/", ELanguage.CPP),

	/** Custom external metrics */
	CUSTOM_METRICS("Custom External Metrics", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.melnevo.com/", ELanguage.values()),

	/** Test coverage from the CQSE JavaScript profiler */
	PROFILER_COVERAGE("CQSE JavaScript Profiler", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.melnevo.com/", ELanguage.JAVASCRIPT);

	/** Tools which only provide custom findings. */
	public static final Set<EAnalysisTool> CUSTOM_FINDINGS_TOOLS = CollectionUtils.asHashSet(ROSLYN, CUSTOM);

	/** The human-readable name of the tool. */
	private final String name;

	/** The type of the analysis tool. */
	private final EAnalysisToolCategory category;

	/** Whether tool is only available internally or via API */
	private final boolean internal;

	/** The website of the tool */
	private final String url;

	/** Whether this tool is enabled by default */
	private final boolean enabledByDefault;

	/** The list of supported languages */
	private final Set<ELanguage> supportedLanguages = EnumSet.noneOf(ELanguage.class);

	/** Constructor. */
	private EAnalysisTool(String name, EAnalysisToolCategory category, boolean internal, String url,
			ELanguage... supportedLanguages) {
		// The short constructor reuses the internal flag as the enabled-by-default flag, so
		// internal tools such as MELNEVO and STYLECOP start enabled and external ones start
		// disabled. Entries that need a different default, like PC_LINT, ESLINT and TSLINT, pass
		// it explicitly.
		this(name, category, internal, url, internal, supportedLanguages);
	}

	/** Constructor. */
	private EAnalysisTool(String name, EAnalysisToolCategory category, boolean internal, String url,
			boolean enabledByDefault, ELanguage... supportedLanguages) {
		this.name = name;
		this.category = category;
		this.internal = internal;
		this.url = url;
		this.enabledByDefault = enabledByDefault;
		// The languages are copied into an EnumSet, so duplicate arguments collapse and the
		// caller's array is not kept. An empty argument list leaves a tool that supports no
		// language.
		this.supportedLanguages.addAll(Arrays.asList(supportedLanguages));
	}

	/** Returns the readable name of the tool */
	public String getName() {
		return name;
	}

	/** Returns the URL of the tool */
	public String getUrl() {
		return url;
	}

	/** Gets the type of this analysis tool. */
	public EAnalysisToolCategory getCategory() {
		return category;
	}

	/** Returns whether the analysis tool may only be loaded internally */
	public boolean isInternal() {
		return internal;
	}

	/** Determines whether tool supports (some) languages */
	public boolean supportsOneOf(Collection<ELanguage> languages) {
		// Returns false for an empty collection. For example, FXCOP with {JAVA, VB} matches on VB
		// and returns true.
		for (ELanguage language : languages) {
			if (supportedLanguages.contains(language)) {
				return true;
			}
		}
		return false;
	}

	/** Returns all tools supporting the given language */
	public static Set<EAnalysisTool> getAllToolsFor(ELanguage language) {
		// Tools declared with ELanguage.values(), such as MELNEVO, CUSTOM and CUSTOM_METRICS,
		// are included for every language.
		HashSet<EAnalysisTool> result = new HashSet<EAnalysisTool>();
		for (EAnalysisTool tool : EAnalysisTool.values()) {
			// A single-element set is built for each tool so that the collection-based check can
			// be reused.
			if (tool.supportsOneOf(CollectionUtils.asHashSet(language))) {
				result.add(tool);
			}
		}
		// The result is a new mutable set on every call, so callers may change it without
		// affecting the enum.
		return result;
	}

	/** If true the tool will be enabled in newly created profiles */
	public boolean isEnabledByDefault() {
		return enabledByDefault;
	}

}
