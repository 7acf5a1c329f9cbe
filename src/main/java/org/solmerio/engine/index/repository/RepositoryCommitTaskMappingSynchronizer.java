package org.solmerio.engine.index.repository;

import java.util.regex.Pattern;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Synchronizes log entries to a 1:n index from task ids to commits. By default, tasks are named as in the task mails
 * ("Task #12").
 */
@ASolmeRioProcessor(description = "Synchronizes from a log entry index to an index mapping from task id to commits.")
public class RepositoryCommitTaskMappingSynchronizer extends RepositoryCommitMappingSynchronizerBase {

	/** The index mapping tasks and commits. */
	@ASolmeRioFieldParameter(parameter = RepositoryCommitTaskMappingIndex.INDEX_NAME, attribute = "rw-index", description = "The index for mapping tasks to log entries.")
	public RepositoryCommitTaskMappingIndex commitByTaskIndex;

	/** Pattern extracting task ids (the empty pattern maps nothing). */
	private Pattern taskPattern = Pattern.compile("(?i)\\btask\\s*#(\\d+)");

	/** Sets the pattern for task ids. */
	@ASolmeRioParameter(name = "task-pattern", maxOccurrences = 1, description = "The pattern for task ids.")
	public void setTaskPattern(
			@ASolmeRioAttribute(name = "regex", description = "The pattern used for extracting the task id. Must contain parentheses.") String regex)
			throws SolmeRioException {
		// A configured regex replaces the default entirely; an invalid one fails here with a
		// SolmeRioException. The id comes from a capturing group, hence the parentheses
		// requirement.
		taskPattern = CommonUtils.compilePattern(regex);
	}

	/** {@inheritDoc} */
	@Override
	protected RepositoryCommitMappingIndexBase getIndex() {
		return commitByTaskIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected Pattern getPattern() {
		// The default matches case-insensitively with any whitespace before "#": "TASK  #12" and
		// "task#12" both give "12". The \b keeps "subtask #3" from matching.
		return taskPattern;
	}
}
