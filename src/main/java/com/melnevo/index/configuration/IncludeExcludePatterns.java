package com.melnevo.index.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Default file include/exclude patterns and content exclude patterns for a project. */
public class IncludeExcludePatterns {

	/** Ant patterns of the files to include. */
	private final List<String> includedFilePatterns;

	/** Ant patterns of the files to exclude. */
	private final List<String> excludedFilePatterns;

	/** Regular expressions of contents that exclude a file. */
	private final List<String> excludedContentPatterns;

	/** Creates empty patterns. */
	public IncludeExcludePatterns() {
		// Each list is a new ArrayList, so all append methods work on these instances.
		this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
	}

	/** Constructor. */
	public IncludeExcludePatterns(List<String> includedFilePatterns, List<String> excludedFilePatterns,
			List<String> excludedContentPatterns) {
		// The lists are kept, not copied. Appends change the caller's lists, and an unmodifiable
		// list makes them throw UnsupportedOperationException.
		this.includedFilePatterns = includedFilePatterns;
		this.excludedFilePatterns = excludedFilePatterns;
		this.excludedContentPatterns = excludedContentPatterns;
	}

	/** Appends included file patterns and returns this. */
	public IncludeExcludePatterns appendIncludedFilePatterns(String[] patterns) {
		// Duplicates are kept, and a null array throws NullPointerException.
		includedFilePatterns.addAll(Arrays.asList(patterns));
		return this;
	}

	/** Appends excluded file patterns and returns this. */
	public IncludeExcludePatterns appendExcludedFilePatterns(String[] patterns) {
		excludedFilePatterns.addAll(Arrays.asList(patterns));
		return this;
	}

	/** Appends excluded content patterns and returns this. */
	public IncludeExcludePatterns appendExcludedContentPatterns(String[] patterns) {
		excludedContentPatterns.addAll(Arrays.asList(patterns));
		return this;
	}

	/** Returns the included file patterns. */
	public List<String> getIncludedFilePatterns() {
		// The getters return the live lists, so changes made through them show up here.
		return includedFilePatterns;
	}

	/** Returns the excluded file patterns. */
	public List<String> getExcludedFilePatterns() {
		return excludedFilePatterns;
	}

	/** Returns the excluded content patterns. */
	public List<String> getExcludedContentPatterns() {
		return excludedContentPatterns;
	}
}
