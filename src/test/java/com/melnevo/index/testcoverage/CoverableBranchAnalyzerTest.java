/*
 * Tests the branch analyzer on fixture files. Each fixture is scanned and shallow-parsed, and the
 * entities are passed directly to determineAndFilterBranches, which skips getBranchInfo. The
 * resulting branches are checked by entity subtype, start line, end line and decision. A lookup
 * first selects branches by subtype and start line and then matches end line and decision. A
 * failure message lists the branches that matched only on subtype and start line.
 */
package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.test.CCSMTestCaseBase;
import org.junit.Assert;
import org.junit.Test;

/** Test of the util for coverable branches. */
public class CoverableBranchAnalyzerTest {

	/**
	 * Fixture paths are resolved relative to the test class by the test-file helper.
	 */
	public static final String CPP_TEST_FILE = "coverable-branch/DataManager.cpp";
	public static final String JAVA_TEST_FILE = "coverable-branch/SampleClass.java";
	public static final String CPP_CTC_IGNORED_TEST_FILE = "coverable-branch/ctcskip.cpp";

	@Test
	public void testCTCSkipBranches() throws Exception {
		List<CodeBranch> branches = computeBranches(CPP_CTC_IGNORED_TEST_FILE, ELanguage.CPP, CoverableBranchAnalyzerTest.class);

		// all branches were skipped
		Assert.assertTrue("No branches were expected.", branches.isEmpty());
	}

	@Test
	public void testCoverableCppBranches() throws Exception {
		List<CodeBranch> branches = computeBranches(CPP_TEST_FILE, ELanguage.CPP, CoverableBranchAnalyzerTest.class);

		assertFunctionBranchesExist(branches);
		assertIfBranchesExist(branches);
		assertSwitchCaseBranchesExist(branches);
		assertLoopBranchesExist(branches);

		// The exact total makes sure no branches appear beyond those asserted above.
		Assert.assertEquals(34, branches.size());
	}

	@Test
	public void testCatchBranches() throws Exception {
		List<CodeBranch> branches = computeBranches(JAVA_TEST_FILE, ELanguage.JAVA, CoverableBranchAnalyzerTest.class);

		// The catch branch is expected to span the whole catch block with decision true.
		assertBranchExists(branches, "catch", 7, 9, true);
	}

	private static void assertFunctionBranchesExist(List<CodeBranch> branches) {
		// Method branches carry no decision, so these assertions match a null decision.
		assertBranchExists(branches, "function", 22, 27);
		assertBranchExists(branches, "function", 29, 32);
		assertBranchExists(branches, "function", 34, 44);
		assertBranchExists(branches, "function", 46, 83);
		assertBranchExists(branches, "function", 86, 153);
	}

	private static void assertIfBranchesExist(List<CodeBranch> branches) {
		assertBranchExists(branches, "if", 36, 43, true);

		assertBranchExists(branches, "if", 39, 42, true);
		// An if without an else yields a false branch on the true branch's end line.
		assertBranchExists(branches, "if", 42, 42, false);
		assertBranchExists(branches, "if", 43, 43, false);

		assertBranchExists(branches, "if", 51, 82, true);
		assertBranchExists(branches, "if", 57, 81, true);
		assertBranchExists(branches, "if", 61, 66, true);

		assertBranchExists(branches, "else if", 67, 71, true);

		assertBranchExists(branches, "else if", 72, 76, true);

		// The last else if in a chain carries the false branch, which spans the trailing else.
		assertBranchExists(branches, "else if", 77, 80, false);

		// false branches without else
		assertBranchExists(branches, "if", 81, 81, false);

		assertBranchExists(branches, "if", 82, 82, false);

		assertBranchExists(branches, "if", 90, 93, true);
		assertBranchExists(branches, "else if", 94, 97, true);
		// A chain ending in an else if without an else gets a single-line false branch at the end
		// of the chain.
		assertBranchExists(branches, "else if", 97, 97, false);
	}

	private static void assertSwitchCaseBranchesExist(List<CodeBranch> branches) {
		// Each case range ends one line before the next label, and consecutive labels share one
		// range.
		assertBranchExists(branches, "case", 101, 103);
		assertBranchExists(branches, "case", 104, 106);
		assertBranchExists(branches, "case", 107, 109);
		assertBranchExists(branches, "case", 110, 112);
		assertBranchExists(branches, "case", 113, 115);
		assertBranchExists(branches, "case", 119, 121);

		assertBranchExists(branches, "case", 125, 127);

		assertBranchExists(branches, "default", 128, 130);
	}

	private static void assertLoopBranchesExist(List<CodeBranch> branches) {
		assertBranchExists(branches, "for", 133, 135, true);
		// A loop's false branch is the single end line of its true branch.
		assertBranchExists(branches, "for", 135, 135, false);

		assertBranchExists(branches, "do", 137, 141, true);
		assertBranchExists(branches, "do", 141, 141, false);

		assertBranchExists(branches, "while", 143, 145, true);
		assertBranchExists(branches, "while", 145, 145, false);

		// A loop whose condition has no sub-conditions must produce no branch that starts on its
		// line.
		Assert.assertTrue("No branch expected for loop with constant condition",
				findBranches(branches, "while", 148).isEmpty());
	}

	/** Computes the coverable branches for the given test file. */
	public static List<CodeBranch> computeBranches(String file, ELanguage language, Class<?> testClass) throws IOException, ShallowParserException, SolmeRioException {
		File codeFile = CCSMTestCaseBase.useTestFile(testClass, file);
		// Line breaks are normalized so that the line numbers in the entities match the expected
		// ranges.
		String code = FileSystemUtils
				.readFileUTF8WithLineBreakNormalization(codeFile);

		List<ShallowEntity> ast = ShallowParserFactory.createParser(language)
				.parseTopLevel(ScannerUtils.getTokens(code, language));

		// A mock logger absorbs the warnings written during parsing and branch determination.
		CoverableBranchAnalyzer processor = new CoverableBranchAnalyzer(new LoggerMock());
		return processor.determineAndFilterBranches(codeFile.getPath(), ast, language);
	}

	private static void assertBranchExists(List<CodeBranch> branches, String entitySubType, int startLine, int endLine) {
		// A null decision matches only branches without a decision, such as method and case
		// branches.
		assertBranchExists(branches, entitySubType, startLine, endLine, null);
	}

	private static void assertBranchExists(List<CodeBranch> branches, String entitySubType, int startLine, int endLine, boolean decision) {
		// The boolean is compared as the text "true" or "false" against the branch's decision.
		assertBranchExists(branches, entitySubType, startLine, endLine, Boolean.toString(decision));
	}

	private static void assertBranchExists(List<CodeBranch> branches, String entitySubType, int startLine, int endLine, String decision) {
		CodeBranch foundBranch = findBranch(branches, entitySubType, startLine, endLine, decision);
		if (foundBranch == null) {
			// On a miss, the branches that share subtype and start line are reported to show which
			// end line or decision differed.
			List<CodeBranch> similarBranches = findBranches(branches, entitySubType, startLine);
			String errorMessage = String.format("Expected branch %s(%s-%s) - %s. (Similar branches are: %s)",
					entitySubType, startLine, endLine, decision, similarBranches);
			Assert.fail(errorMessage);
		}
	}

	public static CodeBranch findBranch(List<CodeBranch> branches, String entitySubType, int startLine, int endLine, String decision) {
		List<CodeBranch> potentialCandidates = findBranches(branches, entitySubType, startLine);
		for (CodeBranch branch : potentialCandidates) {
			// Objects.equals lets a null expected decision match a branch whose decision is null.
			if (branch.getEndLine() == endLine && Objects.equals(branch.getDecision(), decision)) {
				return branch;
			}
		}
		return null;
	}

	private static List<CodeBranch> findBranches(List<CodeBranch> branches, String entitySubType, int startLine) {
		List<CodeBranch> result = new ArrayList<>();
		for (CodeBranch branch : branches) {
			// Branches are matched by the subtype of the entity they were created from, such as
			// "if" or "case".
			if (branch.getStartLine() == startLine && entitySubType.equals(branch.getEntity().getSubtype())) {
				result.add(branch);
			}
		}
		return result;
	}
}
