package com.melnevo.service.upload.parser;

import java.util.Set;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;
import org.xml.sax.Attributes;

/**
 * Parses xUnit.net (v2) XML reports: each {@code test} is a test at "type path/method" (or its name if type or
 * method is missing), passed, failed or skipped according to its {@code result} attribute (Pass, Fail, Skip).
 */
public class XUnitReportParser extends TestReportParserBase {

	/** {@inheritDoc} */
	@Override
	public void parse(String report) throws ReportParserException {
		// The names message and reason are passed to the base parser together with the test
		// element name.
		parseTestElements(report, "test", Set.of("message", "reason"), XUnitReportParser::readPath,
				XUnitReportParser::readResult);
	}

	/** Returns the path of a test. */
	private static String readPath(Attributes attributes) {
		String type = attributes.getValue("type");
		String method = attributes.getValue("method");
		// An empty type or method counts as missing too, so both must be non-empty or the name
		// attribute becomes the path.
		if (StringUtils.isEmpty(type) || StringUtils.isEmpty(method)) {
			return attributes.getValue("name");
		}
		// Example: type "Ns.Sub.Cls" and method "Run" give "Ns/Sub/Cls/Run".
		return type.replace('.', '/') + "/" + method;
	}

	/** Returns the result of a test. */
	private static ETrafficLightColor readResult(Attributes attributes) {
		String resultName = attributes.getValue("result");
		// Result values are matched ignoring case, so "fail" is red as well.
		if ("Fail".equalsIgnoreCase(resultName)) {
			return ETrafficLightColor.RED;
		}
		if ("Skip".equalsIgnoreCase(resultName)) {
			return ETrafficLightColor.YELLOW;
		}
		// Any other result, including Pass and a missing result attribute, counts as passed.
		return ETrafficLightColor.GREEN;
	}
}
