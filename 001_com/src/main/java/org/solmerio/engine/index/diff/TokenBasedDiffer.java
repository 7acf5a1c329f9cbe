package org.solmerio.engine.index.diff;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.diff.DiffDescription;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Compares two elements token by token, so changes of whitespace and line
 * breaks are ignored. Changed token sequences are reported as character
 * regions and as line regions of the unfiltered texts.
 */
public class TokenBasedDiffer {

	/**
	 * Maximal number of changed tokens computed exactly; if more tokens differ,
	 * all tokens are reported as changed.
	 */
	private static final int MAX_CHANGED_TOKENS = 5000;

	/** Returns the differences of the tokens of both elements. */
	public DiffDescription performDiff(TokenElementInfo leftElement, TokenElementInfo rightElement) {
		List<IToken> leftTokens = leftElement.getRawTokens();
		List<IToken> rightTokens = rightElement.getRawTokens();

		List<Integer> leftLines = new ArrayList<>();
		List<Integer> rightLines = new ArrayList<>();
		List<Integer> leftRegions = new ArrayList<>();
		List<Integer> rightRegions = new ArrayList<>();
		for (int[] block : computeChangeBlocks(leftTokens, rightTokens)) {
			addRegion(leftTokens, block[0], block[1], leftLines, leftRegions);
			addRegion(rightTokens, block[2], block[3], rightLines, rightRegions);
		}
		return new DiffDescription("token-based", leftLines, rightLines, leftRegions, rightRegions);
	}

	/**
	 * Adds the line region (1-based, exclusive end) and character region
	 * (exclusive end) of the tokens [start, end). An empty token range yields an
	 * empty region at the position of the next token.
	 */
	private static void addRegion(List<IToken> tokens, int start, int end, List<Integer> lines,
			List<Integer> regions) {
		if (start < end) {
			IToken first = tokens.get(start);
			IToken last = tokens.get(end - 1);
			lines.add(first.getLineNumber() + 1);
			lines.add(last.getLineNumber() + 2);
			regions.add(first.getOffset());
			regions.add(last.getEndOffset() + 1);
			return;
		}
		int line = 1;
		int offset = 0;
		if (start < tokens.size()) {
			line = tokens.get(start).getLineNumber() + 1;
			offset = tokens.get(start).getOffset();
		} else if (!tokens.isEmpty()) {
			IToken last = tokens.get(tokens.size() - 1);
			line = last.getLineNumber() + 2;
			offset = last.getEndOffset() + 1;
		}
		lines.add(line);
		lines.add(line);
		regions.add(offset);
		regions.add(offset);
	}

	/**
	 * Returns the blocks of changed tokens as arrays {leftStart, leftEnd,
	 * rightStart, rightEnd} of token indices with exclusive ends, in text order.
	 */
	private static List<int[]> computeChangeBlocks(List<IToken> leftTokens, List<IToken> rightTokens) {
		Diff.Delta<String> delta = Diff.computeDelta(texts(leftTokens), texts(rightTokens), MAX_CHANGED_TOKENS);
		List<int[]> blocks = new ArrayList<>();
		int[] block = null;
		int leftIndex = 0;
		int rightIndex = 0;
		for (int i = 0; i < delta.getSize(); i++) {
			int position = delta.getPosition(i);
			if (position < 0) {
				int left = -position - 1;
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

	/** Returns the texts of the tokens. */
	private static List<String> texts(List<IToken> tokens) {
		List<String> result = new ArrayList<>();
		for (IToken token : tokens) {
			result.add(token.getText());
		}
		return result;
	}
}
