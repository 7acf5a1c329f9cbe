/*
 * Parses an MSCoverage XML report with SAX and stores line coverage through the given retriever.
 * The handler feeds a lookup-based coverage creator, and that creator is flushed only after the
 * whole report has parsed.
 */
package com.melnevo.service.upload.coverage;

import com.melnevo.service.upload.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.dotnet.coverage.LookupBasedCoverageCreator;
import org.solmerio.engine.dotnet.coverage.MSCoverageLineCoverageHandler;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Parses coverage reports in the MSCoverage format.
 */
public class MsCoverageReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, LineCoverageInfoRetriever retriever) throws ReportParserException {
		LookupBasedCoverageCreator coverageCreator = new LookupBasedCoverageCreator(retriever,
				getLogger());
		MSCoverageLineCoverageHandler msCoverageLineCoverageHandler = new MSCoverageLineCoverageHandler(coverageCreator);

		try {
			// Removes the first encoding="..." attribute, normally the one in the XML declaration,
			// so the declared charset plays no part when the in-memory string is parsed; the lazy
			// match stops at the first closing quote.
			report = report.replaceFirst("encoding=\".*?\"", "");
			XMLUtils.parseSAX(report, msCoverageLineCoverageHandler);
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}

		// Runs only on a successful parse, so a malformed report stores no partial coverage.
		coverageCreator.storeCoverageInfo();
	}
}
