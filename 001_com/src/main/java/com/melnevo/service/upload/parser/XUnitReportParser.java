package com.melnevo.service.upload.parser;

import java.io.IOException;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses xUnit.net (v2) XML reports: each {@code test} is a test at "type path/method" (or its name if type or
 * method is missing), passed, failed or skipped according to its {@code result} attribute (Pass, Fail, Skip).
 */
public class XUnitReportParser extends TestReportParserBase {

	/** {@inheritDoc} */
	@Override
	public void parse(String report) throws ReportParserException {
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
					if ("test".equals(qName)) {
						String type = attributes.getValue("type");
						String method = attributes.getValue("method");
						if (StringUtils.isEmpty(type) || StringUtils.isEmpty(method)) {
							testPath = attributes.getValue("name");
						} else {
							testPath = type.replace('.', '/') + "/" + method;
						}
						seconds = parseSeconds(attributes.getValue("time"));
						message = new StringBuilder();
						String resultName = attributes.getValue("result");
						if ("Fail".equalsIgnoreCase(resultName)) {
							result = ETrafficLightColor.RED;
						} else if ("Skip".equalsIgnoreCase(resultName)) {
							result = ETrafficLightColor.YELLOW;
						} else {
							result = ETrafficLightColor.GREEN;
						}
					} else if ("message".equals(qName) || "reason".equals(qName)) {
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
					if ("message".equals(qName) || "reason".equals(qName)) {
						inMessage = false;
					} else if ("test".equals(qName) && testPath != null) {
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
