package org.solmerio.engine.sourcecode.resource;

import java.util.List;

import org.solmerio.engine.resource.text.filter.base.Deletion;

/** Utility methods for token elements. */
public class TokenElementUtils {

	/** Returns whether the (unfiltered) offset lies within one of the deletions. */
	public static boolean isFilteredOffset(int offset, List<Deletion> filterDeletions) {
		for (Deletion deletion : filterDeletions) {
			// The deletion range is half-open. A deletion [10, 20) contains offsets 10 to 19 but
			// not 20.
			if (deletion.getStartOffset() <= offset && offset < deletion.getEndOffset()) {
				return true;
			}
		}
		return false;
	}
}
