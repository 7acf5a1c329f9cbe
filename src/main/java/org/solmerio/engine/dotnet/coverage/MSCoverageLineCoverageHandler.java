package org.solmerio.engine.dotnet.coverage;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.xml.sax.Attributes;

/**
 * SAX handler for Microsoft code coverage XML exports (CoverageDSPriv). Each
 * 'Lines' element gives a line range (LnStart, LnEnd), its coverage (0 =
 * covered, 1 = partially covered, 2 = not covered) and its SourceFileID; the
 * 'SourceFileNames' elements map ids to paths.
 */
public class MSCoverageLineCoverageHandler extends OfflineSaxHandlerBase {

	/** The creator collecting the coverage. */
	private final LookupBasedCoverageCreator coverageCreator;

	/** The child values of the current 'Lines' or 'SourceFileNames' element. */
	private final Map<String, String> values = new HashMap<>();

	/** The text of the current element. */
	private final StringBuilder text = new StringBuilder();

	/** Constructor. */
	public MSCoverageLineCoverageHandler(LookupBasedCoverageCreator coverageCreator) {
		this.coverageCreator = coverageCreator;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Only these two record elements reset the values; children of other elements accumulate
		// until the next record starts.
		if (qName.equals("Lines") || qName.equals("SourceFileNames")) {
			values.clear();
		}
		// Text is reset on every start tag, so an element with children keeps only the text after
		// its last child.
		text.setLength(0);
	}

	/** {@inheritDoc} */
	@Override
	public void characters(char[] characters, int start, int length) {
		text.append(characters, start, length);
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {
		switch (qName) {
		case "Lines":
			// A missing child makes valueOf or parseInt throw NumberFormatException.
			coverageCreator.addLineCoverage(Integer.valueOf(values.get("SourceFileID")),
					Integer.parseInt(values.get("LnStart")), Integer.parseInt(values.get("LnEnd")),
					convertCoverage(values.get("Coverage")));
			break;
		case "SourceFileNames":
			coverageCreator.storeFileMapping(Integer.valueOf(values.get("SourceFileID")),
					values.get("SourceFileName"));
			break;
		default:
			// Any other element, including nested ones, is stored by name; a later one with the
			// same name wins.
			values.put(qName, text.toString().trim());
			break;
		}
		text.setLength(0);
	}

	/** Converts the coverage code of the report. */
	private static ELineCoverage convertCoverage(String code) {
		// Codes other than "0" and "1" count as not covered; a missing Coverage child throws
		// NullPointerException here.
		switch (code) {
		case "0":
			return ELineCoverage.FULLY_COVERED;
		case "1":
			return ELineCoverage.PARTIALLY_COVERED;
		default:
			return ELineCoverage.NOT_COVERED;
		}
	}
}
