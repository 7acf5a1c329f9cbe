package com.melnevo.service.upload.coverage;

import com.melnevo.service.upload.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.dotnet.coverage.LookupBasedCoverageCreator;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.enums.EnumValueMap;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Parses coverage reports in the VSCoverage format. */
public class VsCoverageReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, LineCoverageInfoRetriever retriever) throws ReportParserException {
		LookupBasedCoverageCreator coverageCreator = new LookupBasedCoverageCreator(retriever,
				getLogger());
		VsCoverageHandler lineCoverageHandler = new VsCoverageHandler(coverageCreator);
		try {
			XMLUtils.parseSAX(report, lineCoverageHandler);
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}

		// Stored only after a successful parse, as with the other XML coverage formats.
		coverageCreator.storeCoverageInfo();
	}

	/** Handler for CQVSCoverage XML format. */
	public static class VsCoverageHandler extends DefaultHandler {

		private LookupBasedCoverageCreator coverageCreator;

		/** Constructor. */
		public VsCoverageHandler(LookupBasedCoverageCreator coverageCreator) {
			this.coverageCreator = coverageCreator;
		}

		/**
		 * Elements are matched by local name, so namespace prefixes do not matter. Elements other
		 * than source_file and range are ignored.
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			EElement element = EElement.VALUES.valueOf(localName);
			if (element == null) {
				// Ignore unknown elements
				return;
			}

			switch (element) {
			case source_file:
				handleSourceFile(attributes);
				break;

			case range:
				handleRange(attributes);
				break;

			default:
			}
		}

		/**
		 * The id-to-path mapping is registered with the creator, and ranges refer to files through
		 * that id via source_id.
		 */
		private void handleSourceFile(Attributes attributes) {
			Integer id = getIntValue(attributes, EAttribute.id);
			String path = attributes.getValue(EAttribute.path.name());
			coverageCreator.storeFileMapping(id, path);
		}

		/**
		 * A missing or non-numeric line attribute throws NumberFormatException. A covered value
		 * other than yes, no or partial throws IllegalArgumentException. Neither is a
		 * SAXException, so neither is converted to ReportParserException above.
		 */
		private void handleRange(Attributes attributes) {
			Integer sourceFileID = getIntValue(attributes, EAttribute.source_id);
			int lineStart = getIntValue(attributes, EAttribute.start_line);
			int lineEnd = getIntValue(attributes, EAttribute.end_line);
			String covered = attributes.getValue(EAttribute.covered.name());

			coverageCreator.addLineCoverage(sourceFileID, lineStart, lineEnd,
					ECoverage.valueOf(covered).coverage);
		}

		/** Returns the integer value of the given attribute. */
		private static int getIntValue(Attributes attributes, EAttribute name) {
			// Throws NumberFormatException when the attribute is absent (null) or not an integer.
			return Integer.parseInt(attributes.getValue(name.name()));
		}
	}

	/** XML Elements */
	private static enum EElement {
		/** Source file element */
		source_file,

		/** Range element */
		range;

		/** The value map */
		public static final EnumValueMap<EElement> VALUES = new EnumValueMap<>(EElement.class);
	}

	/** XML Attributes */
	private static enum EAttribute {
		/** Source ID */
		id,

		/** Source file ID */
		source_id,

		/** Covered */
		covered,

		/** Start Line */
		start_line,

		/** End Line */
		end_line,

		/** Source path */
		path
	}

	/** Coverage values */
	private static enum ECoverage {

		/** Coverage value for covered lines */
		yes(ELineCoverage.FULLY_COVERED),

		/** Coverage value for uncovered lines */
		no(ELineCoverage.NOT_COVERED),

		/** Coverage value for partially covered lines */
		partial(ELineCoverage.PARTIALLY_COVERED);

		/** The corresponding line coverage value */
		private ELineCoverage coverage;

		/** Constructor */
		private ECoverage(ELineCoverage coverage) {
			this.coverage = coverage;
		}
	}

}
