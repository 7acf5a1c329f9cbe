package com.melnevo.index.testcoverage;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.testutils.CollectingLogger;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** Tests the coverage code naming Ada and Python on the entities their shallow parsers give. */
public class AdaPythonCoverageTest {

	/** Ada: if/elsif/else, case alternatives (with the implicit others) and exit when become branches. */
	@Test
	public void testAdaBranches() throws Exception {
		String code = "procedure P (A : Integer) is\n   Y : Integer := 0;\nbegin\n   if A > 0 then\n      Y := 1;\n"
				+ "   elsif A < 0 then\n      Y := 2;\n   else\n      Y := 3;\n   end if;\n   case A is\n"
				+ "      when 1 => Y := 4;\n      when 2 => Y := 5;\n   end case;\n   loop\n"
				+ "      exit when Y > 10;\n      Y := Y + 1;\n   end loop;\nend P;\n";
		TokenElementInfo info = new TokenElementInfo("p.adb", ELanguage.ADA, code, List.of());
		List<String> branches = new CoverableBranchAnalyzer(new CollectingLogger(ELogLevel.WARN))
				.determineAndFilterBranches("p.adb", info.getShallowEntities(), ELanguage.ADA).stream()
				.map(Object::toString).collect(Collectors.toList());
		// The else is the if's false branch; a case without "when others" gets an implicit others
		// branch over the whole case; exit when gives true on its line and false on the next.
		assertEquals(List.of("procedure [1-19] decision=null", "if [4-5] decision=true", "if [8-10] decision=false",
				"elsif [6-7] decision=true", "when [12-12] decision=null", "when [13-13] decision=null",
				"case [11-14] decision=others", "exit [16-16] decision=true", "exit [17-17] decision=false"),
				branches);
	}

	/**
	 * Python: imports, classes and executable statements are coverable, an if without assignments or calls is not;
	 * the statement after the comment line is not taken into the if's block.
	 */
	@Test
	public void testPythonCoverableLines() {
		String code = "import os\n\nclass A:\n    def f(self):\n        if os.sep:\n            return 1\n"
				+ "# a comment on the way out\ny = A().f()\n";
		TokenElementInfo info = new TokenElementInfo("a.py", ELanguage.PYTHON, code, List.of());
		LineCoverageInfo coverage = new LineCoverageInfo(false);
		CoverageMetricSynchronizerBase.correctLineCoverage(info, coverage, info.getShallowEntities(), false);
		// Lines: 1 import, 3 class, 6 return, 8 the call after the comment; the def on 4 and the
		// bare if on 5 are not coverable.
		assertEquals(Set.of(1, 3, 6, 8), new TreeSet<>(coverage.getAllCoverableLines()));
	}
}
