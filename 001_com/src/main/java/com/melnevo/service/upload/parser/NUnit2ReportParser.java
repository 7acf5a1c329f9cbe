package com.melnevo.service.upload.parser;

import java.io.IOException;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses NUnit 2 XML reports: each {@code test-case} (name "Namespace.Class.Method") is a test at
 * "Namespace/Class/Method"; not executed test cases count as skipped, executed ones as passed if their
 * {@code success} attribute is true and as failed otherwise.
 */
public class NUnit2ReportParser extends TestReportParserBase {

	/** {@inheritDoc} */
	@Override
	public void parse(String report) throws ReportParserException {
		try {
			XMLUtils.parseSAX(report, new DefaultHandler() {

				/** Path of the open test case or null. */
				private String testPath;

				/** Time of the open test case. */
				private double seconds;

				/** Result of the open test case. */
				private ETrafficLightColor result;

				/** Message text of the open test case. */
				private StringBuilder message;

				/** Whether the characters belong to a message element. */
				private boolean inMessage;

				/** {@inheritDoc} */
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if ("test-case".equals(qName)) {
						String name = attributes.getValue("name");
						int methodStart = name.lastIndexOf('.', name.indexOf('(') < 0 ? name.length() : name.indexOf('('));
						testPath = name.substring(0, Math.max(methodStart, 0)).replace('.', '/');
						testPath += (testPath.isEmpty() ? "" : "/") + name.substring(methodStart + 1);
						seconds = parseSeconds(attributes.getValue("time"));
						message = new StringBuilder();
						if ("False".equalsIgnoreCase(attributes.getValue("executed"))) {
							result = ETrafficLightColor.YELLOW;
						} else if ("False".equalsIgnoreCase(attributes.getValue("success"))) {
							result = ETrafficLightColor.RED;
						} else {
							result = ETrafficLightColor.GREEN;
						}
					} else if ("message".equals(qName)) {
						inMessage = true;
					}
				}

				/** {@inheritDoc} */
				@Override
				public void characters(char[] chars, int start, int length) {
					if (inMessage && testPath != null) {
						message.append(chars, start, length);
					}
				}

				/** {@inheritDoc} */
				@Override
				public void endElement(String uri, String localName, String qName) {
					if ("message".equals(qName)) {
						inMessage = false;
					} else if ("test-case".equals(qName) && testPath != null) {
						addTestResult(testPath, result, seconds, message.toString());
						testPath = null;
					}
				}
			});
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}
}
