package com.melnevo.service.upload.parser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of parsers for test result reports. Each test case becomes a non-code process artifact below
 * {@value ExternalProcessStepInfo#PROCESS_PATH_PREFIX}, optionally below a path prefix, whose assessment is green
 * for passed, red for failed and yellow for skipped runs and whose time is the run time in seconds. Several runs of
 * the same test case (e.g. from several reports) are added up in one artifact.
 */
public abstract class TestReportParserBase extends ReportParserBase {

	/** The results by test path, in the order of first appearance. */
	private final Map<String, TestResult> results = new LinkedHashMap<>();

	/** The path prefix put in front of the test paths (may be empty). */
	private String pathPrefix = "";

	/** Sets the path prefix under which the test artifacts are stored. */
	public void setPathPrefix(String pathPrefix) {
		this.pathPrefix = StringUtils.stripSuffix(StringUtils.stripPrefix(pathPrefix.trim(), "/"), "/");
	}

	/**
	 * Records one run of a test case.
	 * 
	 * @param testPath
	 *            path of the test case, e.g. "com/foo/BarTest/testBaz".
	 * @param result
	 *            GREEN for passed, RED for failed and YELLOW for skipped.
	 * @param seconds
	 *            the run time.
	 * @param message
	 *            the failure message or null.
	 */
	protected void addTestResult(String testPath, ETrafficLightColor result, double seconds, String message) {
		TestResult testResult = results.computeIfAbsent(testPath, path -> new TestResult());
		testResult.assessment.add(result, 1);
		testResult.seconds += seconds;
		if (!StringUtils.isEmpty(message)) {
			testResult.messages.add(message.trim());
		}
	}

	/** Parses a run time in seconds as written by the test frameworks; 0 if absent or invalid. */
	protected static double parseSeconds(String time) {
		if (StringUtils.isEmpty(time)) {
			return 0;
		}
		try {
			return Double.parseDouble(time.trim().replace(",", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		List<ExternalAnalysisImportInfo> infos = new ArrayList<>();
		for (Map.Entry<String, TestResult> entry : results.entrySet()) {
			TestResult result = entry.getValue();
			String path = ExternalProcessStepInfo.PROCESS_PATH_PREFIX;
			if (!pathPrefix.isEmpty()) {
				path = FileSystemUtils.concatenatePaths(path, pathPrefix);
			}
			path = FileSystemUtils.concatenatePaths(path, entry.getKey());
			ExternalProcessStepInfo step = new ExternalProcessStepInfo(StringUtils.concat(result.messages, "\n"),
					result.assessment.getSize(), result.assessment, result.seconds);
			infos.add(ExternalAnalysisImportInfo.createInfoForProcessStep(path, step));
		}
		return new ExternalAnalysisImportInfos(infos);
	}

	/** The accumulated runs of one test case. */
	private static class TestResult {

		/** One color per run. */
		private final Assessment assessment = new Assessment();

		/** The summed run time in seconds. */
		private double seconds = 0;

		/** The failure messages. */
		private final List<String> messages = new ArrayList<>();
	}
}
