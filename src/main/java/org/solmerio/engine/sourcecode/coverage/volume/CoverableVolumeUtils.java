package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Decides about the coverable volume filter for C/C++: with the filter, the
 * coverable lines and branches are restricted to those reported by the
 * coverage tool and determined on the unpreprocessed code. The filter is
 * enabled by the system property {@value #FILTER_PROPERTY}.
 */
public class CoverableVolumeUtils {

	/** The system property enabling the filter. */
	public static final String FILTER_PROPERTY = "com.melnevo.coverage.cpp-coverable-volume-filter";

	/** Returns whether the coverable volume filter applies to the file. */
	public static boolean useCoverableVolumeFilterForCpp(String uniformPath) {
		// Boolean.getBoolean is true only if the property is set to "true", ignoring case, so an
		// unset property leaves the filter off. The language comes from the path alone.
		return Boolean.getBoolean(FILTER_PROPERTY) && ELanguage.fromPath(uniformPath) == ELanguage.CPP;
	}
}
