package org.solmerio.engine.cpp.ctc;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.xml.sax.Attributes;

/**
 * SAX handler for CTC++ XML reports. Within each 'file' element (attribute
 * 'name'), every element with a 'line' attribute and execution counters is a
 * probe: for decisions ('true_count'/'false_count') a line is fully covered if
 * both outcomes occurred and partially covered if only one did; for plain
 * probes ('count' or 'exec_count') it is covered if executed.
 */
public class CtcReportHandler extends OfflineSaxHandlerBase {

	/** The retriever for the coverage infos. */
	private final LineCoverageInfoRetriever retriever;

	/** The location of the report (for messages). */
	private final String reportLocation;

	/** The logger. */
	private final ILogger logger;

	/** The info of the current file (null outside of files). */
	private LineCoverageInfo currentInfo;

	/** Whether any file element was found. */
	private boolean foundFile = false;

	/** Constructor. */
	public CtcReportHandler(LineCoverageInfoRetriever retriever, String reportLocation, ILogger logger) {
		this.retriever = retriever;
		this.reportLocation = reportLocation;
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// A 'file' element without a name is treated like any other element and may be a probe.
		if ("file".equals(qName) && attributes.getValue("name") != null) {
			currentInfo = retriever.retrieve(attributes.getValue("name"));
			foundFile = true;
			return;
		}
		String line = attributes.getValue("line");
		// Elements outside a file or without a 'line' attribute are not probes.
		if (currentInfo == null || line == null) {
			return;
		}
		ELineCoverage coverage = determineCoverage(attributes);
		if (coverage == null) {
			return;
		}
		try {
			// Each probe is added separately, so several probes on one line each reach the
			// coverage info.
			currentInfo.addLineCoverage(Integer.parseInt(line.trim()), coverage);
		} catch (NumberFormatException e) {
			// A bad line number skips only this probe, not the report.
			logger.warn("Ignoring probe with invalid line '" + line + "' in " + reportLocation);
		}
	}

	/** Determines the coverage from the counters of a probe or null if it has none. */
	private static ELineCoverage determineCoverage(Attributes attributes) {
		String trueCount = attributes.getValue("true_count");
		String falseCount = attributes.getValue("false_count");
		// Decision counts apply only if both are present; with one alone, the plain counters
		// decide.
		if (trueCount != null && falseCount != null) {
			boolean trueTaken = isPositive(trueCount);
			boolean falseTaken = isPositive(falseCount);
			if (trueTaken && falseTaken) {
				return ELineCoverage.FULLY_COVERED;
			}
			if (trueTaken || falseTaken) {
				return ELineCoverage.PARTIALLY_COVERED;
			}
			return ELineCoverage.NOT_COVERED;
		}
		String count = attributes.getValue("count");
		// "count" takes precedence over "exec_count".
		if (count == null) {
			count = attributes.getValue("exec_count");
		}
		if (count == null) {
			// Elements with a line but no counters are ignored.
			return null;
		}
		if (isPositive(count)) {
			return ELineCoverage.FULLY_COVERED;
		}
		return ELineCoverage.NOT_COVERED;
	}

	/** Returns whether the counter is a positive number. */
	private static boolean isPositive(String count) {
		try {
			return Long.parseLong(count.trim()) > 0;
		} catch (NumberFormatException e) {
			// An unparsable or overflowing counter counts as not executed, e.g. "" gives false.
			return false;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("file".equals(qName)) {
			// Reset so that probes between files are ignored.
			currentInfo = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void endDocument() {
		// Warns only if no named file element occurred; files without probes still count as found.
		if (!foundFile) {
			logger.warn("No file coverage found in CTC report " + reportLocation);
		}
	}
}
