package org.solmerio.lib.commons.assessment;

/** Static helper methods for {@link Assessment}s. */
public final class AssessmentUtils {

	/** No instances. */
	private AssessmentUtils() {
		// utility class
	}
}
