package com.melnevo.service.findings.refactoring;

import java.util.List;

/** The refactoring suggestions (best first) for a method, with the method's line range. */
public class RefactoringSuggestions {

	/** The suggestions, best first. */
	private final List<RefactoringSuggestion> suggestions;

	/** First line of the method. */
	private final int methodStartLine;

	/** Last line of the method. */
	private final int methodEndLine;

	/** Constructor. */
	public RefactoringSuggestions(List<RefactoringSuggestion> suggestions, int methodStartLine, int methodEndLine) {
		// The list is stored as passed, not copied, so the caller must supply it best first and
		// must not change it afterwards.
		this.suggestions = suggestions;
		this.methodStartLine = methodStartLine;
		this.methodEndLine = methodEndLine;
	}
}
