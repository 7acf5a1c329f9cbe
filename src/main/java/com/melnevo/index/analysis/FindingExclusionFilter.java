package com.melnevo.index.analysis;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;

/**
 * Parameter object of an analysis: ant patterns of the files that are excluded from one kind of
 * finding. Without patterns no file is excluded.
 */
public class FindingExclusionFilter {

	/** Includes every file except the excluded ones. */
	private final IncludeExcludeAntPatternSupport patternSupport = new IncludeExcludeAntPatternSupport();

	/** Constructor. */
	public FindingExclusionFilter() {
		// The catch-all include makes every path included unless an exclude pattern matches, so a
		// filter without exclude patterns excludes nothing.
		patternSupport.addIncludePattern("**");
	}

	/** Adds a pattern of files to exclude. */
	@ASolmeRioParameter(name = "exclude", description = "Adds an ant pattern of files to exclude from the findings.")
	public void addExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "The ant pattern.") String pattern) {
		patternSupport.addExcludePattern(pattern);
	}

	/** Returns whether the file with the given uniform path is excluded. */
	public boolean isPathExcluded(String uniformPath) {
		// Excluded means not included; with "**" as the only include, only a matching exclude
		// pattern makes this true.
		return !patternSupport.isIncluded(uniformPath);
	}
}
