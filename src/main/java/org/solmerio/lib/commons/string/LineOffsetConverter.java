package org.solmerio.lib.commons.string;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Converts between character offsets and (1-based) line numbers of a text.
 * Line breaks may be "\n", "\r\n" or "\r".
 */
public class LineOffsetConverter {

	/** The offsets at which the lines start; index 0 is line 1. */
	private final int[] lineStarts;

	/** Constructor. */
	public LineOffsetConverter(String text) {
		List<Integer> starts = new ArrayList<>();
		starts.add(0);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A "\r" directly followed by "\n" is skipped, so "\r\n" counts as one break and the
			// line starts after the "\n". For example, "a\r\nb" gives starts {0, 3}. A lone "\r"
			// breaks the line, including one at the very end.
			if (c == '\n' || (c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'))) {
				starts.add(i + 1);
			}
		}
		// A trailing break adds an empty last line: "a\n" gives starts {0, 2}, which is 2 lines.
		lineStarts = starts.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Returns the (1-based) line containing the given offset. */
	public int getLine(int offset) {
		int index = Arrays.binarySearch(lineStarts, offset);
		if (index >= 0) {
			return index + 1;
		}
		// insertion point -(index + 1) is the first line start after the offset
		return -(index + 1);
	}

	/** Returns the offset at which the given (1-based) line starts. */
	public int getOffset(int line) {
		CCSMAssert.isTrue(isValidLine(line), "Invalid line " + line);
		return lineStarts[line - 1];
	}

	/** Returns whether the (1-based) line exists in the text. */
	public boolean isValidLine(int line) {
		return line >= 1 && line <= lineStarts.length;
	}

	/** Returns the number of lines of the text. */
	public int getLineCount() {
		return lineStarts.length;
	}
}
