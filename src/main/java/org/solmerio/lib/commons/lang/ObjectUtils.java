package org.solmerio.lib.commons.lang;

import java.util.function.IntSupplier;

/** Static helper methods for objects. */
public final class ObjectUtils {

	/** No instances. */
	private ObjectUtils() {
		// utility class
	}

	/**
	 * Evaluates the comparisons in order and returns the first non-zero
	 * result (0 if all are 0). Later comparisons are only evaluated if needed.
	 */
	public static int compareInOrder(IntSupplier... comparisons) {
		// Suppliers run in order, and the rest are skipped after the first non-zero result. With
		// (() -> 0, () -> -3, x), the result is -3 and x is never called. An empty list gives 0.
		for (IntSupplier comparison : comparisons) {
			int result = comparison.getAsInt();
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
}
