package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes log entries to a 1:n index from string ids to
 * {@link CommitDescriptor}s.
 * 
 */
public abstract class RepositoryCommitMappingSynchronizerBase extends
		RepositoryLogDeltaProcessorBase {

	/** Return the (1:n) index from string ids to commits. */
	protected abstract RepositoryCommitMappingIndexBase getIndex();

	/**
	 * Return the pattern under which the ids are extracted from the commit
	 * message.
	 */
	protected abstract Pattern getPattern();

	/** {@inheritDoc} */
	@Override
	public void processDelta(List<CommitDescriptor> commits,
			List<RepositoryLogEntry> logEntries) throws SolmeRioException {
		Pattern pattern = getPattern();
		// A pattern whose source text is empty disables synchronization entirely; nothing is
		// written to the index.
		if (pattern.toString().isEmpty()) {
			return;
		}

		SetMap<CommitDescriptor, String> values = new SetMap<CommitDescriptor, String>();
		for (RepositoryLogEntry entry : logEntries) {
			String message = entry.getMessage();
			if (StringUtils.isEmpty(message)) {
				continue;
			}
			Matcher matcher = pattern.matcher(message);
			while (matcher.find()) {
				try {
					// Group 1 is the id; a pattern without a capture group throws
					// IndexOutOfBoundsException, which is reported as a configuration error.
					String id = matcher.group(1);
					// Several matches in one message give several ids; the same id found twice for
					// a commit is stored once because the map holds sets.
					values.add(entry.getCommit(), id);

				} catch (IndexOutOfBoundsException e) {
					throw new SolmeRioException(
							"Pattern is missing parentheses!", e);
				}
			}
		}

		getIndex().addValues(values);
	}
}
