package org.solmerio.engine.resource.util;

import java.io.IOException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner;

/** Scans directories for files matching Ant patterns. */
public class SolmeRioDirectoryScanner {

	/**
	 * Returns the paths (relative to the base directory, separated by "/",
	 * sorted) of all files matching an include pattern and no exclude pattern.
	 */
	public static String[] scan(String baseDirectory, boolean caseSensitive, String[] includePatterns,
			String[] excludePatterns) throws SolmeRioException {
		try {
			return AntPatternDirectoryScanner.scan(baseDirectory, caseSensitive, includePatterns, excludePatterns);
		} catch (IOException e) {
			// The IOException is wrapped with the directory name so callers handle one checked
			// type; the cause is kept.
			throw new SolmeRioException("Could not scan directory " + baseDirectory + ": " + e.getMessage(), e);
		}
	}
}
