package com.melnevo.service.upload.parser;

import com.melnevo.service.upload.base.FindingCollectingReportParserBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses SPCop XML reports: every element carrying a {@code CheckId} attribute is one violation, located by its
 * {@code File} (or {@code Filename}) and {@code Line} attributes, with the text of its {@code Message} attribute.
 */
public class SPCopReportParser extends FindingCollectingReportParserBase {

	/** Finding category of SPCop findings (as registered by the SPCop configuration). */
	private static final String CATEGORY = "spcop";

	/** The violations read from the reports: file, line, check id, message. */
	private final List<String[]> violations = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public void parse(String report) throws ReportParserException {
		try {
			XMLUtils.parseSAX(report, new DefaultHandler() {
				/** {@inheritDoc} */
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					// Any element with a CheckId attribute counts, whatever its name; all other
					// elements are ignored.
					String checkId = attributes.getValue("CheckId");
					if (checkId == null) {
						return;
					}
					// If both attributes are present, File wins over Filename.
					String file = attributes.getValue("File");
					if (file == null) {
						file = attributes.getValue("Filename");
					}
					// Line and Message are stored as they are and may be null.
					violations.add(new String[] { file, attributes.getValue("Line"), checkId,
							attributes.getValue("Message") });
				}
			});
		} catch (SAXException | IOException e) {
			// Malformed XML aborts the parse of the whole report.
			throw new ReportParserException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		checkEnabledAnalysisTool(EAnalysisTool.SPCOP, analysisProfile, projectName);
	}

	/** {@inheritDoc} */
	@Override
	protected void collectFindings() throws StorageException {
		for (String[] violation : violations) {
			String uniformPath = resolvePath(violation[0]);
			// Violations whose file matches no uniform path are dropped.
			if (uniformPath == null) {
				continue;
			}
			// A missing or non-numeric line gives -1, e.g. "12" gives 12 and "n/a" gives -1.
			int line = -1;
			if (violation[1] != null && violation[1].matches("\\d+")) {
				line = Integer.parseInt(violation[1]);
			}
			addFindingForPath(uniformPath,
					createDetachedFinding(line, uniformPath, violation[2], CATEGORY, violation[3]));
		}
	}
}
