package org.solmerio.engine.java.coverage;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.xml.sax.Attributes;

/**
 * SAX handler for JaCoCo XML reports. Each 'line' of a 'sourcefile' gives the
 * missed/covered instructions (mi/ci) and branches (mb/cb); the coverage is
 * stored for the path "package/sourcefile".
 */
public class JaCoCoReportHandler extends OfflineSaxHandlerBase {

	/** The retriever for the coverage infos. */
	private final LineCoverageInfoRetriever retriever;

	/** The current package name (with '/' separators). */
	private String currentPackage = "";

	/** The info of the current source file (null outside of source files). */
	private LineCoverageInfo currentInfo;

	/** Constructor. */
	public JaCoCoReportHandler(LineCoverageInfoRetriever retriever) {
		this.retriever = retriever;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (qName) {
		case "package":
			currentPackage = attributes.getValue("name");
			break;
		case "sourcefile":
			String name = attributes.getValue("name");
			// Files in the default package get no leading slash, for example "Foo.java" instead of
			// "/Foo.java".
			if (!currentPackage.isEmpty()) {
				name = currentPackage + "/" + name;
			}
			currentInfo = retriever.retrieve(name);
			break;
		case "line":
			if (currentInfo != null) {
				currentInfo.addLineCoverage(Integer.parseInt(attributes.getValue("nr")), determineCoverage(attributes));
			}
			break;
		default:
			break;
		}
	}

	/** Determines the coverage of a line from its instruction and branch counters. */
	private static ELineCoverage determineCoverage(Attributes attributes) {
		int coveredInstructions = getCount(attributes, "ci");
		// No covered instruction means not covered, whatever the branch counters say.
		if (coveredInstructions == 0) {
			return ELineCoverage.NOT_COVERED;
		}
		// Any missed instruction or missed branch makes an executed line partial, while the
		// covered branch count is not consulted. For example, ci=3, mi=0, mb=1 gives
		// PARTIALLY_COVERED.
		if (getCount(attributes, "mi") > 0 || getCount(attributes, "mb") > 0) {
			return ELineCoverage.PARTIALLY_COVERED;
		}
		return ELineCoverage.FULLY_COVERED;
	}

	/** Returns the counter attribute (0 if missing). */
	private static int getCount(Attributes attributes, String name) {
		// A missing counter counts as 0, but a present non-numeric value throws
		// NumberFormatException.
		String value = attributes.getValue(name);
		if (value == null) {
			return 0;
		}
		return Integer.parseInt(value);
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("sourcefile".equals(qName)) {
			currentInfo = null;
		} else if ("package".equals(qName)) {
			// The reset makes source files outside any package element use their bare name.
			currentPackage = "";
		}
	}
}
