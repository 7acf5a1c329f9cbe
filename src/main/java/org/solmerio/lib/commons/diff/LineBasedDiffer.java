package org.solmerio.lib.commons.diff;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.algo.Diff;

/** Compares two texts line by line, optionally ignoring all whitespace within lines. */
public class LineBasedDiffer {

	/**
	 * Maximal number of changed lines computed exactly. The diff algorithm needs memory quadratic in this number; if
	 * more lines differ, all lines are reported as changed.
	 */
	private static final int MAX_CHANGED_LINES = 2000;

	/** Whether whitespace is ignored when comparing lines. */
	private final boolean ignoreWhitespace;

	/** Constructor. */
	public LineBasedDiffer(boolean ignoreWhitespace) {
		this.ignoreWhitespace = ignoreWhitespace;
	}

	/** Returns the changed lines of both texts. */
	public DiffDescription performDiff(String leftText, String rightText) {
		List<Integer> leftLines = new ArrayList<>();
		List<Integer> rightLines = new ArrayList<>();
		for (int[] block : computeChangeBlocks(splitLines(leftText), splitLines(rightText), ignoreWhitespace)) {
			// Shifts 0-based indices to 1-based line numbers; ends stay exclusive.
			leftLines.add(block[0] + 1);
			leftLines.add(block[1] + 1);
			rightLines.add(block[2] + 1);
			rightLines.add(block[3] + 1);
		}
		String name = "line-based" + (ignoreWhitespace ? " (ignore whitespace)" : "");
		return new DiffDescription(name, leftLines, rightLines, new ArrayList<>(), new ArrayList<>());
	}

	/** Splits the text into lines (without line terminators); "\r\n", "\n" and "\r" end lines. */
	static List<String> splitLines(String text) {
		List<String> lines = new ArrayList<>();
		// "\r\n" comes first so it counts as one terminator; limit -1 keeps trailing empty
		// strings, so "a\n" gives ["a", ""] and "" gives one empty line.
		for (String line : text.split("\r\n|\n|\r", -1)) {
			lines.add(line);
		}
		return lines;
	}

	/**
	 * Returns the blocks of changed lines as arrays {leftStart, leftEnd, rightStart, rightEnd} of 0-based line
	 * indices with exclusive ends, in text order.
	 */
	static List<int[]> computeChangeBlocks(List<String> leftLines, List<String> rightLines, boolean ignoreWhitespace) {
		return computeChangeBlocks(Diff.computeDelta(normalize(leftLines, ignoreWhitespace),
				normalize(rightLines, ignoreWhitespace), MAX_CHANGED_LINES));
	}

	/**
	 * Returns the blocks of changed items of the delta as arrays {leftStart, leftEnd, rightStart, rightEnd} of 0-based
	 * indices with exclusive ends, in order.
	 */
	public static List<int[]> computeChangeBlocks(Diff.Delta<?> delta) {
		List<int[]> blocks = new ArrayList<>();
		int[] block = null;
		int leftIndex = 0;
		int rightIndex = 0;
		for (int i = 0; i < delta.getSize(); i++) {
			int position = delta.getPosition(i);
			// Positions encode -(i + 1) for a left-only item i and j + 1 for a right-only item j,
			// and must come in text order.
			if (position < 0) {
				int left = -position - 1;
				// Items skipped since the last change are common to both sides, so both cursors
				// advance equally; cursors at 2 and a left change at 5 move the right cursor to 5.
				rightIndex += left - leftIndex;
				leftIndex = left + 1;
				if (block != null && block[1] == left && block[3] == rightIndex) {
					block[1]++;
				} else {
					block = new int[] { left, left + 1, rightIndex, rightIndex };
					blocks.add(block);
				}
			} else {
				int right = position - 1;
				leftIndex += right - rightIndex;
				rightIndex = right + 1;
				// Right-only items directly at a left-only block extend it, so a replacement forms
				// one block covering both sides.
				if (block != null && block[3] == right && block[1] == leftIndex) {
					block[3]++;
				} else {
					block = new int[] { leftIndex, leftIndex, right, right + 1 };
					blocks.add(block);
				}
			}
		}
		return blocks;
	}

	/** Returns the lines, with all whitespace removed if requested. */
	private static List<String> normalize(List<String> lines, boolean ignoreWhitespace) {
		if (!ignoreWhitespace) {
			return lines;
		}
		List<String> result = new ArrayList<>();
		for (String line : lines) {
			// Normalized lines are only compared; block indices still refer to the original lines,
			// and "a b" equals "ab".
			result.add(line.replaceAll("\\s+", ""));
		}
		return result;
	}
}
