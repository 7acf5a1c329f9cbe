package com.melnevo.service.upload.coverage;

import com.melnevo.service.upload.parser.ReportParserException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.analysis.javascript.LcovReportHandler;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;

/**
 * Parses coverage reports in the lcov format.
 */
public class LcovReportParser extends CoverageReportParserBase {

	/**
	 * Failures from the lcov handler come as a SolmeRioException and are rewrapped so callers only
	 * deal with ReportParserException.
	 */
	@Override
	public void parseCoverageReport(String report, LineCoverageInfoRetriever retriever) throws ReportParserException {
		try {
			new LcovReportHandler(retriever).handleReport(report);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}
}
