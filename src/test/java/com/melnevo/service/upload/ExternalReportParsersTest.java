/*
 * Each test picks a parser from EReportFormat by format name, ignoring case, then calls init,
 * parse and getInfos in that order. The helper parse gives the parser an in-memory path lookup
 * holding one project file, plus a content index that gives that file three lines. The JUnit test
 * sets up its parser by hand, with an empty lookup and no content index.
 */
package com.melnevo.service.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnevo.service.upload.parser.IReportParser;
import com.melnevo.service.upload.parser.ReportParserException;
import com.melnevo.service.upload.parser.TestReportParserBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Parses small reports of each parser family, picking the parser by format name as the upload service does. */
public class ExternalReportParsersTest {

	/** Coverage: paths of the report are resolved by suffix; a line number before any path is an error. */
	@Test
	public void testCoverageFormat() throws Exception {
		List<ExternalAnalysisImportInfo> infos = parse("simple", "/build/src/a.c\n2\n", "src/a.c");
		assertEquals(1, infos.size());
		assertEquals("src/a.c", infos.get(0).getUniformPath());
		assertEquals(ELineCoverage.FULLY_COVERED, infos.get(0).getCoverageInfo().getLineCoverage(2));

		try {
			parse("SIMPLE", "7\nsrc/a.c\n", "src/a.c");
			// The test fails here if parse returns without throwing.
			assertTrue("line number without path accepted", false);
		} catch (ReportParserException e) {
			assertTrue(e.getMessage().contains("line 1"));
		}
	}

	/** Findings: one Pylint message becomes a finding of its rule at its line; unknown files are dropped. */
	@Test
	public void testFindingsFormat() throws Exception {
		// Three inputs are fed in: a Windows path expected to map to src/m.py, a path that is not
		// in the project, and a line that is not a message. Only the first should yield an info.
		List<ExternalAnalysisImportInfo> infos = parse("pylint",
				"C:\\proj\\src\\m.py:3: [C0111(missing-docstring), foo] Missing docstring\n"
						+ "other/x.py:1: [W0611(unused-import), ] Unused import os\nnot a message\n",
				"src/m.py");
		assertEquals(1, infos.size());
		DetachedFinding finding = infos.get(0).getFindings().get(0);
		// The group is the code before the parenthesis, C0111, not the rule name inside it; the
		// message is the text after the closing bracket.
		assertEquals("C0111", finding.getGroupName());
		assertEquals("Missing docstring", finding.getMessage());
		assertEquals(3, ((TextRegionLocation) finding.getLocation()).getRawStartLine());
	}

	/** Test results: each JUnit test case becomes a process artifact below the path prefix. */
	@Test
	public void testTestResultFormat() throws Exception {
		IReportParser parser = EnumUtils.valueOfIgnoreCase(EReportFormat.class, "junit").createParser();
		parser.init(new NoOpLogger(), new PathLookupIndex(new InMemoryStore()), null);
		((TestReportParserBase) parser).setPathPrefix("unit/");
		parser.parse("<testsuite><testcase classname=\"a.BTest\" name=\"ok\" time=\"0.5\"/>"
				+ "<testcase classname=\"a.BTest\" name=\"bad\"><failure message=\"boom\"/></testcase></testsuite>");
		List<ExternalAnalysisImportInfo> infos = parser.getInfos(null).getInfos();
		assertEquals(2, infos.size());
		// The expected path is "-process-/", then the prefix "unit/", then the class name with
		// dots turned into slashes, then the test name.
		assertEquals("-process-/unit/a/BTest/ok", infos.get(0).getUniformPath());
		assertEquals(0.5, infos.get(0).getProcessInfo().getTime(), 0.001);
		// The failing case is expected to carry one red rating and to use its failure message as
		// the description.
		assertEquals(1, infos.get(1).getProcessInfo().getAssessment().getColorFrequency(ETrafficLightColor.RED));
		assertEquals("boom", infos.get(1).getProcessInfo().getDescription());
	}

	/** Parses the report in the given format for a project containing the given file. */
	private static List<ExternalAnalysisImportInfo> parse(String format, String report, String file)
			throws Exception {
		// The lookup holds just the given file, so report paths can only resolve to it.
		PathLookupIndex lookupIndex = new PathLookupIndex(new InMemoryStore());
		lookupIndex.addPaths(Arrays.asList(file));
		TokenElementIndex contentIndex = new TokenElementIndex(new InMemoryStore());
		// The content gives the file three lines, so line numbers 1 to 3 fall inside it.
		contentIndex.setValue(file, new TokenElementInfo(file, ELanguage.CPP, "int x;\nint y;\nint z;\n",
				Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));

		IReportParser parser = EnumUtils.valueOfIgnoreCase(EReportFormat.class, format).createParser();
		parser.init(new NoOpLogger(), lookupIndex, null);
		parser.parse(report);
		return parser.getInfos(contentIndex).getInfos();
	}
}
