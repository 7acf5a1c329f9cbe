package org.solmerio.engine.java.coverage;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.xml.sax.Attributes;

/**
 * SAX handler for Cobertura XML reports. The coverage of each line of a class
 * (element 'line' with attributes 'number', 'hits' and for branches
 * 'condition-coverage') is stored for the class's file name. Lines listed
 * below 'method' elements repeat the class lines and are skipped.
 */
public class CoberturaReportHandler extends OfflineSaxHandlerBase {

	/** The retriever for the coverage infos. */
	private final LineCoverageInfoRetriever retriever;

	/** The info of the current class (null outside of classes). */
	private LineCoverageInfo currentInfo;

	/** Nesting depth of 'method' elements. */
	private int methodDepth = 0;

	/** Constructor. */
	public CoberturaReportHandler(LineCoverageInfoRetriever retriever) {
		this.retriever = retriever;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (qName) {
		case "class":
			// Each class element replaces the current info. The closing class tag resets it, so
			// lines outside classes are dropped.
			currentInfo = retriever.retrieve(attributes.getValue("filename"));
			break;
		case "method":
			// A counter rather than a flag keeps nested method elements balanced with the
			// decrement in endElement.
			methodDepth++;
			break;
		case "line":
			if (currentInfo != null && methodDepth == 0) {
				// A missing or non-numeric number attribute makes Integer.parseInt throw
				// NumberFormatException, which stops the parsing.
				currentInfo.addLineCoverage(Integer.parseInt(attributes.getValue("number")),
						determineCoverage(attributes));
			}
			break;
		default:
			break;
		}
	}

	/** Determines the coverage of a line from its hits and (for branches) its condition coverage. */
	private static ELineCoverage determineCoverage(Attributes attributes) {
		// Zero hits means not covered, regardless of any branch data. Hits are parsed as long, so
		// counts beyond the int range do not fail.
		if (Long.parseLong(attributes.getValue("hits")) == 0) {
			return ELineCoverage.NOT_COVERED;
		}
		String conditionCoverage = attributes.getValue("condition-coverage");
		// A line is partial only if it is a branch line with a condition coverage not starting
		// with 100%, for example "50% (1/2)". A branch line without condition-coverage counts as
		// fully covered.
		if ("true".equals(attributes.getValue("branch")) && conditionCoverage != null
				&& !conditionCoverage.trim().startsWith("100%")) {
			return ELineCoverage.PARTIALLY_COVERED;
		}
		return ELineCoverage.FULLY_COVERED;
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("method".equals(qName)) {
			methodDepth--;
		} else if ("class".equals(qName)) {
			currentInfo = null;
		}
	}
}
