package org.solmerio.engine.resource.text.filter.util;

import java.util.List;

import org.solmerio.engine.resource.text.filter.base.Deletion;

/**
 * Transforms between offsets in a filtered string and in the original
 * (unfiltered) string, based on the deletions applied by the filter.
 */
public class StringOffsetTransformer {

	/** The compacted, sorted deletions. */
	private final List<Deletion> deletions;

	/** Constructor. */
	public StringOffsetTransformer(List<Deletion> deletions) {
		// Compacting here means both methods below see sorted, non-overlapping, non-empty
		// deletions.
		this.deletions = Deletion.compactDeletions(deletions);
	}

	/** Returns the string with all deleted regions removed. */
	public String filterString(String text) {
		StringBuilder builder = new StringBuilder();
		int position = 0;
		for (Deletion deletion : deletions) {
			// Offsets are clamped to the text length, so deletions reaching past the end of the
			// text do not throw.
			int start = Math.min(deletion.getStartOffset(), text.length());
			if (start > position) {
				builder.append(text, position, start);
			}
			// Max keeps the position from moving back.
			position = Math.max(position, Math.min(deletion.getEndOffset(), text.length()));
		}
		if (position < text.length()) {
			builder.append(text, position, text.length());
		}
		return builder.toString();
	}

	/** Maps an offset of the filtered string to the corresponding offset of the unfiltered string. */
	public int getUnfilteredOffset(int filteredOffset) {
		int offset = filteredOffset;
		for (Deletion deletion : deletions) {
			// Each deletion starting at or before the running offset shifts it by its length. With
			// deletion [2-5), filtered offset 3 maps to 6, and filtered offset 2 maps to 5.
			if (deletion.getStartOffset() > offset) {
				break;
			}
			offset += deletion.getLength();
		}
		return offset;
	}
}
