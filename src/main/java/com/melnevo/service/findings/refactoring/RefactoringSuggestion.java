package com.melnevo.service.findings.refactoring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An extract method suggestion as sent to the client: the lines to extract, parameters, return value and score. */
public class RefactoringSuggestion {

	/** First line to extract. */
	private final int startLine;

	/** Last line to extract. */
	private final int endLine;

	/** The sorted parameters of the new method. */
	private final List<String> inputParameters;

	/** The sorted return values of the new method. */
	private final List<String> returnParameters;

	/** The score (higher is better). */
	private final double score;

	/** Constructor. */
	public RefactoringSuggestion(ExtractMethodCandidate candidate) {
		startLine = candidate.getStartLine();
		endLine = candidate.getEndLine();
		// The lists are copied before sorting, so the candidate's collections stay unchanged and
		// the output order does not depend on their iteration order.
		inputParameters = new ArrayList<>(candidate.getInputParameters());
		Collections.sort(inputParameters);
		returnParameters = new ArrayList<>(candidate.getReturnParameters());
		Collections.sort(returnParameters);
		score = candidate.getScore();
	}
}
