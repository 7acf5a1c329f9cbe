package com.melnevo.service.upload.parser;

import java.io.IOException;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses JUnit XML reports (as written by Ant, Maven Surefire or Gradle): each {@code testcase} is a test at
 * "class path/test name", failed if it has a {@code failure} or {@code error} child and skipped if it has a
 * {@code skipped} child.
 */
public class JUnitReportParser extends TestReportParserBase {

	/** {@inheritDoc} */
	@Override
	public void parse(String report) throws ReportParserException {
		// Parse failures of the SAX parser or I/O errors become a ReportParserException, which
		// aborts the parse of the whole report.
		try {
			XMLUtils.parseSAX(report, new DefaultHandler() {

				/** Path of the open test case or null. */
				private String testPath;

				/** Time of the open test case. */
				private double seconds;

				/** Result of the open test case. */
				private ETrafficLightColor result;

				/** Message of the open test case. */
				private String message;

				/** {@inheritDoc} */
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					switch (qName) {
					case "testcase":
						String className = attributes.getValue("classname");
						testPath = attributes.getValue("name");
						if (className != null) {
							// Dots of the class name become slashes, e.g. classname
							// "com.foo.BarTest" and name "testBaz" give "com/foo/BarTest/testBaz".
							testPath = className.replace('.', '/') + "/" + testPath;
						}
						seconds = parseSeconds(attributes.getValue("time"));
						result = ETrafficLightColor.GREEN;
						// Reset so that the message of the previous test case is not carried over.
						message = null;
						break;
					case "failure":
					case "error":
						result = ETrafficLightColor.RED;
						// If a test case has several failure or error children, only the message
						// of the last one is kept.
						message = attributes.getValue("message");
						break;
					case "skipped":
						// A skipped child does not turn a failed test back to yellow, but a later
						// failure still makes it red.
						if (result != ETrafficLightColor.RED) {
							result = ETrafficLightColor.YELLOW;
						}
						break;
					default:
					}
				}

				/** {@inheritDoc} */
				@Override
				public void endElement(String uri, String localName, String qName) {
					// A test case with neither name nor classname has a null path and is dropped.
					if ("testcase".equals(qName) && testPath != null) {
						addTestResult(testPath, result, seconds, message);
						testPath = null;
					}
				}
			});
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}
}
