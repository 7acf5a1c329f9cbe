package org.solmerio.lib.commons.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares an explicitly given region of the left text with one of the right text, e.g. the two instances of a
 * clone. The regions are reported as changed lines; the lines that differ within them (ignoring whitespace) are
 * reported as character regions.
 */
public class RegionDiffer {

	/** Format of the region description: "leftStart-leftEnd:rightStart-rightEnd" (1-based lines, inclusive). */
	private static final Pattern REGION_PATTERN = Pattern.compile("(\\d+)-(\\d+):(\\d+)-(\\d+)");

	/** The left region as 0-based line indices {start, exclusive end}. */
	private final int[] leftRegion;

	/** The right region as 0-based line indices {start, exclusive end}. */
	private final int[] rightRegion;

	/** Constructor; fails with an {@link IllegalArgumentException} if the region description is malformed. */
	public RegionDiffer(String region) {
		// trim allows surrounding whitespace; matches requires the rest to fit the pattern
		// entirely.
		Matcher matcher = REGION_PATTERN.matcher(region.trim());
		if (!matcher.matches()) {
			throw new IllegalArgumentException(
					"Region must have the format 'leftStart-leftEnd:rightStart-rightEnd', but was: " + region);
		}
		// "3-5" becomes {2, 5}: the 1-based inclusive end equals the 0-based exclusive end. Too
		// many digits make parseInt throw NumberFormatException, itself an
		// IllegalArgumentException.
		leftRegion = new int[] { Integer.parseInt(matcher.group(1)) - 1, Integer.parseInt(matcher.group(2)) };
		rightRegion = new int[] { Integer.parseInt(matcher.group(3)) - 1, Integer.parseInt(matcher.group(4)) };
	}

	/** Returns the regions and the differences within them. */
	public DiffDescription performDiff(String leftText, String rightText) {
		List<String> leftLines = LineBasedDiffer.splitLines(leftText);
		List<String> rightLines = LineBasedDiffer.splitLines(rightText);
		// Clamping keeps subList in range: region 8-20 on 10 lines gives {7, 10}; a region past
		// the last line becomes empty.
		int[] left = clamp(leftRegion, leftLines.size());
		int[] right = clamp(rightRegion, rightLines.size());
		List<Integer> leftOffsets = lineOffsets(leftText, leftLines);
		List<Integer> rightOffsets = lineOffsets(rightText, rightLines);

		List<Integer> leftChanges = new ArrayList<>();
		List<Integer> rightChanges = new ArrayList<>();
		for (int[] block : LineBasedDiffer.computeChangeBlocks(leftLines.subList(left[0], left[1]),
				rightLines.subList(right[0], right[1]), true)) {
			// Block indices are relative to the sublists, so the region start is added; the offset
			// list's extra final entry covers an exclusive end after the last line.
			leftChanges.add(leftOffsets.get(left[0] + block[0]));
			leftChanges.add(leftOffsets.get(left[0] + block[1]));
			rightChanges.add(rightOffsets.get(right[0] + block[2]));
			rightChanges.add(rightOffsets.get(right[0] + block[3]));
		}
		return new DiffDescription("region", List.of(left[0] + 1, left[1] + 1), List.of(right[0] + 1, right[1] + 1),
				leftChanges, rightChanges);
	}

	/** Limits the region to the given number of lines. */
	private static int[] clamp(int[] region, int lineCount) {
		int start = Math.max(0, Math.min(region[0], lineCount));
		return new int[] { start, Math.max(start, Math.min(region[1], lineCount)) };
	}

	/**
	 * Returns the offset at which each line starts, followed by the text length, so the entry at index i + 1 is the
	 * end of line i (including its terminator).
	 */
	private static List<Integer> lineOffsets(String text, List<String> lines) {
		List<Integer> offsets = new ArrayList<>();
		int offset = 0;
		for (String line : lines) {
			offsets.add(offset);
			offset += line.length();
			// The terminator is read from the text because splitLines dropped it: "ab\r\ncd" gives
			// offsets [0, 4, 6].
			if (text.startsWith("\r\n", offset)) {
				offset += 2;
			} else if (offset < text.length()) {
				offset++;
			}
		}
		offsets.add(text.length());
		return offsets;
	}
}
