package org.solmerio.engine.resource.text;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for text elements. */
public class TextElementUtils {

	/** Creates an (unfiltered, UTF-8) text element holding the given content in memory. */
	public static ITextElement createInMemoryTextElement(String uniformPath, String content) {
		// The in-memory element holds the bytes of the content and is read back with the UTF-8
		// charset.
		return new TextElement(new InMemoryContentAccessor(uniformPath, StringUtils.stringToBytes(content)),
				FileSystemUtils.UTF8_CHARSET);
	}

	/**
	 * Returns the offset at which the given (1-based) line starts. For the line
	 * after the last line the text length is returned.
	 */
	public static int lineToOffset(String text, int line) {
		LineOffsetConverter converter = new LineOffsetConverter(text);
		// For a text of n lines, line n + 1 returns text.length(), so callers can use the start of
		// the line after the last one as an end offset.
		if (line == converter.getLineCount() + 1) {
			return text.length();
		}
		return converter.getOffset(line);
	}

	/**
	 * Converts a region of (inclusive) offsets in the filtered text of the
	 * element to the region of (1-based, inclusive) lines in the raw text.
	 */
	public static Region convertFilteredOffsetRegionToRawLineRegion(ITextElement element, OffsetBasedRegion region)
			throws SolmeRioException {
		// Each end goes through getUnfilteredOffset first, because line numbers refer to the raw
		// text; both ends stay inclusive.
		return new Region(element.convertUnfilteredOffsetToLine(element.getUnfilteredOffset(region.getStart())),
				element.convertUnfilteredOffsetToLine(element.getUnfilteredOffset(region.getEnd())));
	}
}
