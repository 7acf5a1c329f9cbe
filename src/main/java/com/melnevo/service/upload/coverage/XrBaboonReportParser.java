/*
 * Passes the whole XrBaboon report string to the engine's handler, which records line coverage
 * through the given retriever.
 */
package com.melnevo.service.upload.coverage;

import org.solmerio.engine.sourcecode.analysis.cs.XrBaboonReportHandler;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;

/**
 * Parses coverage reports in the XrBaboon format.
 */
public class XrBaboonReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, LineCoverageInfoRetriever retriever) {
		new XrBaboonReportHandler(retriever).handleReport(report);
	}
}
