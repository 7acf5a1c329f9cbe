package com.melnevo.service.upload.coverage;

import com.melnevo.service.upload.parser.ReportParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Handles .Net coverage reports from dotcover. */
public class DotCoverReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, LineCoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			// The report string is passed directly to the parser, unlike the other parsers, which
			// wrap it in an InputSource first.
			XMLUtils.parseSAX(report, new DotCoverXmlHandler(coverageInfoRetriever));
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}

	/** A {@link OfflineSaxHandlerBase} to parse dotcover xml files. */
	public static class DotCoverXmlHandler extends OfflineSaxHandlerBase {

		/**
		 * The provided {@link LineCoverageInfoRetriever} to fill with coverage information once the
		 * parsing ends.
		 */
		private final LineCoverageInfoRetriever retriever;

		/** Coverage information extracted for a file. */
		private final ListMap<String, Integer> coveredLinesByFileId = new ListMap<>();

		/** Not-covered information extracted for a file. */
		private final ListMap<String, Integer> uncoveredLinesByFileId = new ListMap<>();

		/** Mapping from file id to file location. */
		private final Map<String, String> fileIdToFileLocation = new HashMap<>();

		/**
		 * See {@link #retriever}.
		 */
		public DotCoverXmlHandler(LineCoverageInfoRetriever retriever) {
			this.retriever = retriever;
		}

		/** {@inheritDoc} */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			switch (qName) {
			// <Statement Line="12" StartLine="12" EndLine="12" StartColumn="5" EndColumn="49"
			// Covered="True" Partial="False" KindName="Statement"
			// Offset="281" Length="21" Uid="s1/4" FileIndex="1"
			// IsAccessor="False" />
			case "Statement":
				String fileId = getRequiredAttribute(attributes, "FileIndex");
				// Any value other than the exact string "True" counts as not covered.
				boolean wasCovered = getRequiredAttribute(attributes, "Covered").equals("True");
				// A non-numeric Line throws NumberFormatException, which the catch in
				// parseCoverageReport does not handle.
				int line = Integer.parseInt(getRequiredAttribute(attributes, "Line"));

				if (wasCovered) {
					// Lines are buffered by file index because File elements, which map the index
					// to a path, may come after the statements.
					coveredLinesByFileId.add(fileId, line);
				} else {
					uncoveredLinesByFileId.add(fileId, line);
				}

				break;

			// <File FileType="CSharp" Index="1" DevName="Preprocessor.cs"
			// Name="D:\repositories\Preprocessor\Preprocessor.cs" />
			case "File":
				String fileIndex = getRequiredAttribute(attributes, "Index");
				String fileLocation = getRequiredAttribute(attributes, "Name");
				fileIdToFileLocation.put(fileIndex, fileLocation);
				break;

			default:
				break;
			}
		}

		/** Return required attribute or fail. */
		private static String getRequiredAttribute(Attributes attributes, String attributeName) {
			String value = attributes.getValue(attributeName);
			// A missing attribute fails the assertion instead of being skipped.
			CCSMAssert.isNotNull(value, "Missing required attribute '" + attributeName + "'");
			return value;
		}

		/** {@inheritDoc} */
		@Override
		public void endElement(String uri, String localName, String qName) {
			// Results are written only when Root closes, so a document without a Root element adds
			// no coverage.
			if (!qName.equals("Root")) {
				return;
			}

			// Statements whose file index has no File element are never written out.
			for (String fileId : fileIdToFileLocation.keySet()) {
				LineCoverageInfo lineCoverageInfo = retriever.retrieve(fileIdToFileLocation.get(fileId));

				List<Integer> coveredLines = coveredLinesByFileId.getCollection(fileId);
				if (coveredLines != null) {
					// Covered lines are added before uncovered ones; how the same line with both
					// states is resolved is left to LineCoverageInfo.
					lineCoverageInfo.addLineCoverage(coveredLines, ELineCoverage.FULLY_COVERED);
				}

				List<Integer> uncoveredLines = uncoveredLinesByFileId.getCollection(fileId);
				if (uncoveredLines != null) {
					lineCoverageInfo.addLineCoverage(uncoveredLines, ELineCoverage.NOT_COVERED);
				}
			}
		}
	}

}
