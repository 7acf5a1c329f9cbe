/*
 * Parses a Cobertura XML coverage report with a SAX handler that records line coverage into the
 * retriever supplied by the base class, which later resolves report paths and builds the import
 * infos.
 */
package com.melnevo.service.upload.coverage;

import com.melnevo.service.upload.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.java.coverage.CoberturaReportHandler;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * {@link ReportParserBase} for coverage reports in Cobertura XML format.
 */
public class CoberturaReportParser extends CoverageReportParserBase {
	@Override
	public void parseCoverageReport(String report, LineCoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new CoberturaReportHandler(coverageInfoRetriever));
		} catch (SAXException | IOException e) {
			// SAX and I/O failures are both rethrown as ReportParserException, the one checked
			// type the parse contract allows.
			throw new ReportParserException(e);
		}
	}
}
