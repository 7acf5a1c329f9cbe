package org.solmerio.engine.index.resource.utils;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.equals.IEquator;
import org.solmerio.lib.commons.predicate.IPredicate;
import org.solmerio.lib.commons.predicate.PredicateUtils;

/** Utility methods for diffing in resources with tokens. */
public class DiffUtils {

	/**
	 * Maximum size of a delta between two token sequences, above which it is
	 * regarded as impossible to say anything about the changes.
	 */
	private static final int MAX_DELTA_SIZE = 10000;

	/**
	 * Determines whether a new region is changed compared to an old version.
	 * Note that this compares tokens and thus is robust to text
	 * reformattings/insertion of single char tokens but not to the insertion of
	 * multi-char tokens. Note that the region might have changed either due to
	 * being affected by an edit or due to corresponding text elsewhere in the
	 * file changing.
	 */
	public static boolean isChanged(TextRegionLocation newRegion, TokenElementInfo oldElement,
			TokenElementInfo newElement) {
		return isChanged(newRegion, oldElement, newElement, null);
	}

	/**
	 * Determines whether a new region is changed compared to an old version.
	 * Note that this compares tokens and thus is robust to text
	 * reformattings/insertion of single char tokens but not to the insertion of
	 * multi-char tokens. Note that the region might have changed either due to
	 * being affected by an edit or due to corresponding text elsewhere in the
	 * file changing.
	 * 
	 * @param tokenFilter
	 *            only tokens accepted by this filter are considered for
	 *            comparison. Tokens which aren't accepted are ignored and
	 *            filtered out.
	 */
	public static boolean isChanged(TextRegionLocation newRegion, TokenElementInfo oldElement,
			TokenElementInfo newElement, IPredicate<IToken> tokenFilter) {
		// Token positions from both versions are compared, which only makes sense if both were
		// scanned with the same language.
		CCSMAssert.isTrue(oldElement.getLanguage() == newElement.getLanguage(), "Language may not have changed!");
		CCSMAssert.isTrue(newElement.getText().length() > newRegion.getRawEndOffset(),
				"Region must be within file!");

		List<IToken> oldTokens = determineTokens(oldElement, tokenFilter);
		List<IToken> newTokens = determineTokens(newElement, tokenFilter);

		// Tokens match by text alone, so moving a token or changing whitespace around it does not
		// count as a change.
		Diff.Delta<IToken> delta = Diff.computeDelta(oldTokens, newTokens, MAX_DELTA_SIZE, new IEquator<IToken>() {
			@Override
			public boolean equals(IToken token1, IToken token2) {
				return token1.getText().equals(token2.getText());
			}
		});
		// Reaching the size cap means the diff may be incomplete, so the region is reported as
		// changed without inspecting entries.
		if (delta.getSize() >= MAX_DELTA_SIZE) {
			// we regard ourselves as changed if there are a lot of changes
			// in the file. Note that this might lead to more changes than
			// the elements has but we cannot actually determine whether
			// this is true since we did not compare even some of the changes
			// that may affect our element. Obviously this also implies that
			// we cannot calculate changed tokens.
			return true;
		}

		return deltaAffectsNewRegion(delta, newRegion, newTokens);
	}

	/** Check whether any changes exist in the delta that affect the new region. */
	private static boolean deltaAffectsNewRegion(Diff.Delta<IToken> delta, TextRegionLocation newRegion,
			List<IToken> newTokens) {
		// oldIndex and newIndex track corresponding positions in both sequences up to the last
		// delta entry processed.
		int oldIndex = 0;
		int newIndex = 0;

		for (int i = 0; i < delta.getSize(); i++) {
			int position = delta.getPosition(i);
			// Positive positions are 1-based insertions into the new tokens; non-positive ones
			// encode removals from the old tokens as -(index+1).
			if (position > 0) {

				// entry in the after (new) version
				position -= 1;

				// Tokens between entries are unchanged, so both indices advance by the same gap
				// before jumping past the inserted token.
				oldIndex += position - newIndex;
				newIndex = position + 1;
				if (isContained(newRegion, newTokens.get(position).getOffset())) {
					return true;
				}

			} else {

				// entry was removed in after version
				position = -position - 1;
				// A removal has no token in the new text; its place is mapped to the next new
				// token after the corresponding unchanged run.
				newIndex += position - oldIndex;
				oldIndex = position + 1;

				// there must be some entry after this entry
				// to mark this spot as changed.
				if (newIndex < newTokens.size()) {
					int offset = newTokens.get(newIndex).getOffset();
					if (newIndex > 0) {
						// The removal is placed midway in the gap before the following token, e.g.
						// a previous token ending at 10 and the next starting at 14 gives offset
						// 12.
						offset = (offset + newTokens.get(newIndex - 1).getEndOffset()) / 2;
					}

					if (isContained(newRegion, offset)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/** Helper method that checks whether an offset is within a text region. */
	private static boolean isContained(TextRegionLocation region, int offset) {
		// Both bounds are inclusive, matching the raw end offset of the region.
		return region.getRawStartOffset() <= offset && offset <= region.getRawEndOffset();
	}

	/** Determines all token of the token element */
	private static List<IToken> determineTokens(TokenElementInfo element, IPredicate<IToken> tokenFilter) {
		List<IToken> tokens = ScannerUtils.getTokens(element.getText(), element.getLanguage());
		if (tokenFilter != null) {
			// Filtering happens before diffing, so ignored tokens can neither cause nor hide a
			// change.
			tokens = PredicateUtils.obtainContained(tokens, tokenFilter);
		}
		return tokens;
	}
}
