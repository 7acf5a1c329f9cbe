package org.solmerio.engine.index.diff;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;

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
		// Tokens are compared by text only, so differences in whitespace between tokens do not
		// count.
		List<IToken> leftTokens = leftElement.getRawTokens();
		List<IToken> rightTokens = rightElement.getRawTokens();

		List<Integer> leftLines = new ArrayList<>();
		List<Integer> rightLines = new ArrayList<>();
		List<Integer> leftRegions = new ArrayList<>();
		List<Integer> rightRegions = new ArrayList<>();
		// Each block gives the changed token ranges [block[0], block[1]) on the left and
		// [block[2], block[3]) on the right.
		for (int[] block : LineBasedDiffer
				.computeChangeBlocks(Diff.computeDelta(texts(leftTokens), texts(rightTokens), MAX_CHANGED_TOKENS))) {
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
			// The end offset of a token is inclusive, so one is added to get an exclusive end.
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

	/** Returns the texts of the tokens. */
	private static List<String> texts(List<IToken> tokens) {
		List<String> result = new ArrayList<>();
		for (IToken token : tokens) {
			result.add(token.getText());
		}
		return result;
	}
}
