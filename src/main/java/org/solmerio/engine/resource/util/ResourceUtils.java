package org.solmerio.engine.resource.util;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Utility methods for resources. */
public class ResourceUtils {

	/**
	 * Creates a location for the region given by (inclusive) offsets in the
	 * filtered text of the element. The location refers to the raw text.
	 */
	public static TextRegionLocation createTextRegionLocationForFilteredOffsets(ITextElement element,
			int filteredStartOffset, int filteredEndOffset) throws SolmeRioException {
		int rawStartOffset = element.getUnfilteredOffset(filteredStartOffset);
		int rawEndOffset = element.getUnfilteredOffset(filteredEndOffset);
		return new TextRegionLocation(element.getLocation(), element.getUniformPath(), rawStartOffset, rawEndOffset,
				element.convertUnfilteredOffsetToLine(rawStartOffset), element.convertUnfilteredOffsetToLine(rawEndOffset));
	}

	/**
	 * Creates a location for the region given by (1-based, inclusive) lines in
	 * the filtered text of the element. The location refers to the raw text.
	 */
	public static TextRegionLocation createTextRegionLocationForFilteredLines(ITextElement element,
			int filteredStartLine, int filteredEndLine) throws SolmeRioException {
		String filteredText = element.getTextContent();
		LineOffsetConverter filteredConverter = new LineOffsetConverter(filteredText);
		int startOffset = filteredConverter.getOffset(filteredStartLine);
		// Default for the last line: end at the last filtered character.
		int endOffset = filteredText.length() - 1;
		if (filteredConverter.isValidLine(filteredEndLine + 1)) {
			endOffset = filteredConverter.getOffset(filteredEndLine + 1) - 1;
		}
		// Max keeps the end from falling before the start, e.g. for empty text where length - 1 is
		// -1.
		return createTextRegionLocationForFilteredOffsets(element, startOffset, Math.max(startOffset, endOffset));
	}
}
