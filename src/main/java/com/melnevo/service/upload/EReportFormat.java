package com.melnevo.service.upload;

import com.melnevo.service.upload.coverage.BullseyeReportParser;
import com.melnevo.service.upload.coverage.CoberturaReportParser;
import com.melnevo.service.upload.coverage.CtcReportParser;
import com.melnevo.service.upload.coverage.DotCoverReportParser;
import com.melnevo.service.upload.coverage.GcovReportParser;
import com.melnevo.service.upload.coverage.JaCoCoReportParser;
import com.melnevo.service.upload.coverage.LcovReportParser;
import com.melnevo.service.upload.coverage.MsCoverageReportParser;
import com.melnevo.service.upload.coverage.SimpleCoverageReportParser;
import com.melnevo.service.upload.coverage.VsCoverageReportParser;
import com.melnevo.service.upload.coverage.XrBaboonReportParser;
import com.melnevo.service.upload.cppcheck.CppcheckReportParser;
import com.melnevo.service.upload.parser.ClangReportParser;
import com.melnevo.service.upload.parser.FindbugsReportParser;
import com.melnevo.service.upload.parser.FxCopReportParser;
import com.melnevo.service.upload.parser.IReportParser;
import com.melnevo.service.upload.parser.JUnitReportParser;
import com.melnevo.service.upload.parser.NUnit2ReportParser;
import com.melnevo.service.upload.parser.PCLintReportParser;
import com.melnevo.service.upload.parser.PyLintReportParser;
import com.melnevo.service.upload.parser.SPCopReportParser;
import com.melnevo.service.upload.parser.XUnitReportParser;
import com.melnevo.service.upload.roslyn.RoslynReportParser;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Contains all the report formats which Melnevo can handle.
 */
public enum EReportFormat {

	/** @see JaCoCoReportParser */
	JACOCO(JaCoCoReportParser.class),

	/** @see CoberturaReportParser */
	COBERTURA(CoberturaReportParser.class),

	/** @see GcovReportParser */
	GCOV(GcovReportParser.class),

	/** @see LcovReportParser */
	LCOV(LcovReportParser.class),

	/** @see CtcReportParser */
	CTC(CtcReportParser.class),

	/** @see XrBaboonReportParser */
	XR_BABOON(XrBaboonReportParser.class),

	/** @see MsCoverageReportParser */
	MS_COVERAGE(MsCoverageReportParser.class),

	/** @see VsCoverageReportParser */
	VS_COVERAGE(VsCoverageReportParser.class),

	/** @see DotCoverReportParser */
	DOT_COVER(DotCoverReportParser.class),

	/** @see RoslynReportParser */
	ROSLYN(RoslynReportParser.class),

	/** @see SimpleCoverageReportParser */
	SIMPLE(SimpleCoverageReportParser.class),

	/** @see CppcheckReportParser */
	CPPCHECK(CppcheckReportParser.class),

	/** @see PCLintReportParser */
	PCLINT(PCLintReportParser.class),

	/** @see ClangReportParser */
	CLANG(ClangReportParser.class),

	/** @see PyLintReportParser */
	PYLINT(PyLintReportParser.class),

	/** @see FindbugsReportParser */
	FINDBUGS(FindbugsReportParser.class),

	/** @see BullseyeReportParser */
	BULLSEYE(BullseyeReportParser.class),

	/** @see FxCopReportParser */
	FXCOP(FxCopReportParser.class),

	/** @see SPCopReportParser */
	SPCOP(SPCopReportParser.class),

	/** @see JUnitReportParser */
	JUNIT(JUnitReportParser.class),

	/** @see NUnit2ReportParser */
	NUNIT2(NUnit2ReportParser.class),

	/** @see XUnitReportParser */
	XUNIT(XUnitReportParser.class);

	/** The report parser for this report format. */
	private Class<? extends IReportParser> reportParserClass;

	/** Constructor */
	private EReportFormat(Class<? extends IReportParser> reportParserClass) {
		// Each constant must name a parser class, because createParser instantiates it without any
		// further check.
		CCSMAssert.isNotNull(reportParserClass);
		this.reportParserClass = reportParserClass;
	}

	/** Dynamically creates a report parser from its class. */
	public IReportParser createParser() {
		try {
			// A new parser is created on every call, so state that parse() collects for one upload
			// never carries over into another. The class needs an accessible no-argument
			// constructor.
			return reportParserClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			// This is reached only when the parser class is abstract, lacks an accessible
			// no-argument constructor, or cannot be instantiated for some other reason.
			CCSMAssert.fail("Failed to create report parser: " + e.getMessage());
			// Will never be reached
			return null;
		}
	}
}
