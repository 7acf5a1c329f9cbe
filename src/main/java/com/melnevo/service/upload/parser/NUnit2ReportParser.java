package com.melnevo.service.upload.parser;

import java.util.Set;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.xml.sax.Attributes;

/**
 * Parses NUnit 2 XML reports: each {@code test-case} (name "Namespace.Class.Method") is a test at
 * "Namespace/Class/Method"; not executed test cases count as skipped, executed ones as passed if their
 * {@code success} attribute is true and as failed otherwise.
 */
public class NUnit2ReportParser extends TestReportParserBase {

	/** {@inheritDoc} */
	@Override
	public void parse(String report) throws ReportParserException {
		parseTestElements(report, "test-case", Set.of("message"), NUnit2ReportParser::readPath,
				NUnit2ReportParser::readResult);
	}

	/** Returns the path of a test case: its name with the dots before the method name as slashes. */
	private static String readPath(Attributes attributes) {
		String name = attributes.getValue("name");
		// Takes the last dot before the first '(' so that dots in the arguments do not split the
		// name, e.g. "Ns.Cls.Method(1.5)" gives "Ns/Cls/Method(1.5)".
		int methodStart = name.lastIndexOf('.', name.indexOf('(') < 0 ? name.length() : name.indexOf('('));
		// Without a dot, methodStart is -1, the prefix is empty and the whole name is the path.
		String testPath = name.substring(0, Math.max(methodStart, 0)).replace('.', '/');
		return testPath + (testPath.isEmpty() ? "" : "/") + name.substring(methodStart + 1);
	}

	/** Returns the result of a test case. */
	private static ETrafficLightColor readResult(Attributes attributes) {
		// Checked first, so a test case that was not executed is yellow whatever its success
		// attribute says.
		if ("False".equalsIgnoreCase(attributes.getValue("executed"))) {
			return ETrafficLightColor.YELLOW;
		}
		// A missing success attribute counts as passed.
		if ("False".equalsIgnoreCase(attributes.getValue("success"))) {
			return ETrafficLightColor.RED;
		}
		return ETrafficLightColor.GREEN;
	}
}
