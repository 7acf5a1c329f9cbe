/*
 * Reads GCOV coverage reports by handing the raw report text to a GCOV handler, which fills the
 * retriever supplied by the base class; path mapping and import happen later in the base class.
 */
package com.melnevo.service.upload.coverage;

import com.melnevo.service.upload.parser.ReportParserException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.cpp.coverage.GcovReportHandler;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;

/** {@link ReportParserBase} for GCOV reports. */
public class GcovReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, LineCoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			new GcovReportHandler(coverageInfoRetriever).handleReport(report);
		} catch (SolmeRioException e) {
			// Handler failures are wrapped so callers only deal with ReportParserException.
			throw new ReportParserException(e);
		}
	}
}
