/*
 * Extracts issue ids from commit messages and records which commits mention each id, using the
 * inherited processDelta; setIssuePattern supplies the regex, and the two overrides give the base
 * class its pattern and target index.
 */
package org.solmerio.engine.index.repository;

import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;

/**
 * Synchronizes log entries to a 1:n index from issue ids to commits.
 */

@ASolmeRioProcessor(description = "Synchronizes from a log entry index to an index mapping from issue id to commits.")
public class RepositoryCommitIssueMappingSynchronizer extends RepositoryCommitMappingSynchronizerBase {

	@ASolmeRioFieldParameter(parameter = "repository-commit-by-issue", attribute = "rw-index", description = "The index for mapping CRs to log entries.")
	public RepositoryCommitIssueMappingIndex changeByIssueIndex;

	/** Pattern used for extracting issue ids */
	public Pattern issuePattern;

	/** Set the pattern for issue ids */
	@ASolmeRioParameter(name = "issue-pattern", description = "", maxOccurrences = 1, minOccurrences = 1)
	public void setIssuePattern(
			@ASolmeRioAttribute(name = "regex", description = "The pattern used for extracting the issue id. Should contain parentheses") String regex) {
		// An invalid regex throws here, but a regex without a capture group fails only later, when
		// processDelta reads group 1 of a match; an empty regex makes processDelta skip all
		// entries.
		issuePattern = Pattern.compile(regex);
	}

	@Override
	protected RepositoryCommitMappingIndexBase getIndex() {
		return changeByIssueIndex;
	}

	@Override
	protected Pattern getPattern() {
		return issuePattern;
	}
}
