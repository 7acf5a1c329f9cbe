package com.melnevo.service.upload.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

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
		// Trimmed and stripped of a leading and a trailing slash, e.g. " /unit/ " becomes "unit",
		// so that no empty segment appears when paths are joined.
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
		// Runs of the same test path, also from different reports, accumulate in one entry; the
		// map keeps the order of first appearance.
		TestResult testResult = results.computeIfAbsent(testPath, path -> new TestResult());
		// One color per run, so the assessment size is the run count, e.g. one passed and one
		// failed run give size 2.
		testResult.assessment.add(result, 1);
		// Run times add up, e.g. 0.5 and 1.25 seconds give 1.75.
		testResult.seconds += seconds;
		// parseTestElements passes an empty string when there is no message text; it is not
		// recorded.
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
			// Commas are removed, e.g. "1,234.5" gives 1234.5.
			return Double.parseDouble(time.trim().replace(",", ""));
		} catch (NumberFormatException e) {
			// An unreadable time counts as 0 instead of failing the upload.
			return 0;
		}
	}

	/**
	 * Parses an XML report in which each test run is one element, whose attributes give its path, result and time
	 * ("time"), and whose message is the text of child elements.
	 * 
	 * @param testElement
	 *            the name of the test elements.
	 * @param messageElements
	 *            the names of the child elements holding the message.
	 * @param pathReader
	 *            returns the test path from the attributes of a test element.
	 * @param resultReader
	 *            returns the result (see {@link #addTestResult}) from the attributes of a test element.
	 */
	protected void parseTestElements(String report, String testElement, Set<String> messageElements,
			Function<Attributes, String> pathReader, Function<Attributes, ETrafficLightColor> resultReader)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(report, new DefaultHandler() {

				/** Path of the open test or null. */
				private String testPath;

				/** Time of the open test. */
				private double seconds;

				/** Result of the open test. */
				private ETrafficLightColor result;

				/** Message text of the open test. */
				private StringBuilder message;

				/** Whether the characters belong to a message element. */
				private boolean inMessage;

				/** {@inheritDoc} */
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					// The result is read from the attributes of the test element alone; child
					// elements do not change it.
					if (testElement.equals(qName)) {
						testPath = pathReader.apply(attributes);
						seconds = parseSeconds(attributes.getValue("time"));
						// A new buffer for each test, so that text of the previous test does not
						// leak into this one.
						message = new StringBuilder();
						result = resultReader.apply(attributes);
					} else if (messageElements.contains(qName)) {
						inMessage = true;
					}
				}

				/** {@inheritDoc} */
				@Override
				public void characters(char[] chars, int start, int length) {
					// The path check also keeps text outside any test out of the buffer, which is
					// still null before the first test element.
					if (inMessage && testPath != null) {
						// SAX may deliver the text in several chunks, so it is appended; the texts
						// of several message elements run together without a separator.
						message.append(chars, start, length);
					}
				}

				/** {@inheritDoc} */
				@Override
				public void endElement(String uri, String localName, String qName) {
					if (messageElements.contains(qName)) {
						inMessage = false;
					} else if (testElement.equals(qName) && testPath != null) {
						addTestResult(testPath, result, seconds, message.toString());
						// Reset so that a later closing test element without an opening one adds
						// nothing.
						testPath = null;
					}
				}
			});
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		List<ExternalAnalysisImportInfo> infos = new ArrayList<>();
		for (Map.Entry<String, TestResult> entry : results.entrySet()) {
			TestResult result = entry.getValue();
			String path = ExternalProcessStepInfo.PROCESS_PATH_PREFIX;
			// Without a prefix, the test path goes directly below PROCESS_PATH_PREFIX.
			if (!pathPrefix.isEmpty()) {
				path = FileSystemUtils.concatenatePaths(path, pathPrefix);
			}
			path = FileSystemUtils.concatenatePaths(path, entry.getKey());
			// Messages of all runs are joined by line breaks, and the run count is the assessment
			// size.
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
