package com.melnevo.index.issues.jira;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.MelnevoIssue;

/** Result of a {@link JiraIssueRetriever}: either the retrieved issues or the error that occurred. */
public class JiraIssueRetrievalResult {

	/** The retrieved issues (null on failure). */
	private final List<MelnevoIssue> retrievedIssues;

	/** The error (null on success). */
	private final Throwable throwable;

	/** Constructor. */
	private JiraIssueRetrievalResult(List<MelnevoIssue> retrievedIssues, Throwable throwable) {
		// Construction goes only through the two factories, so a result never carries both issues
		// and an error.
		this.retrievedIssues = retrievedIssues;
		this.throwable = throwable;
	}

	/** Creates a successful result. */
	public static JiraIssueRetrievalResult successful(List<MelnevoIssue> retrievedIssues) {
		return new JiraIssueRetrievalResult(retrievedIssues, null);
	}

	/** Creates a failed result. */
	public static JiraIssueRetrievalResult failure(Throwable throwable) {
		return new JiraIssueRetrievalResult(null, throwable);
	}

	/** Returns whether the retrieval succeeded. */
	public boolean isSuccessful() {
		// Success means only that no error is set, so successful(null) counts as a success with no
		// issues.
		return throwable == null;
	}

	/** Returns the retrieved issues (empty on failure). */
	public Optional<List<MelnevoIssue>> getRetrievedIssues() {
		// On success this is empty only if the factory was given null.
		return Optional.ofNullable(retrievedIssues);
	}

	/** Returns the error (empty on success). */
	public Optional<Throwable> getThrowable() {
		return Optional.ofNullable(throwable);
	}
}
