/*
 * Reads C/C++ coverage reports in CTC XML format by running a SAX parse with a CTC handler that
 * fills the retriever passed in by CoverageReportParserBase.parse. Path resolution and building
 * the import infos stay with the base class.
 */
package com.melnevo.service.upload.coverage;

import com.melnevo.service.upload.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.cpp.ctc.CtcReportHandler;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/** {@link ReportParserBase} for C/C++ coverage reports in CTC format. */
public class CtcReportParser extends CoverageReportParserBase {

	/** Report location passed to the CTC report handler. */
	private static final String UPLOADED_REPORT_LOCATION = "<uploaded report>";

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String report, LineCoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			// The report arrives as a string, so the fixed UPLOADED_REPORT_LOCATION label is
			// passed as its location, together with this parser's logger.
			XMLUtils.parseSAX(XMLUtils.toInputSource(report),
					new CtcReportHandler(coverageInfoRetriever, UPLOADED_REPORT_LOCATION, getLogger()));
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}
}
