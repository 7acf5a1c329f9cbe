/*
 * Reads Java coverage reports in JaCoCo XML format: a SAX parse with a JaCoCo handler fills the
 * retriever from the base class. During import, the base class calls the overridden hook once for
 * each resolved file that has a TokenElementInfo, and this parser then aligns that file's line
 * coverage to its shallow entities.
 */
package com.melnevo.service.upload.coverage;

import com.melnevo.service.upload.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.java.coverage.JaCoCoReportHandler;
import org.solmerio.engine.java.coverage.JavaCoverageAnalyzerBase;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * {@link ReportParserBase} for Java coverage reports in JaCoCo XML format.
 */
public class JaCoCoReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, LineCoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new JaCoCoReportHandler(coverageInfoRetriever));
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Called by CoverageReportParserBase.convertToImportInfos before each file's coverage is added
	 * to the import infos, so adjustments made here are what gets imported.
	 */
	@Override
	protected void adjustCoverageToEntities(TokenElementInfo tokenElement, LineCoverageInfo coverageInfo) {
		JavaCoverageAnalyzerBase.adjustCoverageToEntities(coverageInfo, tokenElement.getShallowEntities());
	}

}
