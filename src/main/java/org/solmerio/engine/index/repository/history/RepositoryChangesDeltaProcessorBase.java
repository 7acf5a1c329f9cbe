package org.solmerio.engine.index.repository.history;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of processors working on the new entries (uniform paths) of the project repository change index.
 */
public abstract class RepositoryChangesDeltaProcessorBase extends SolmeRioProcessorBase {

	/** The project repository change index. */
	private ProjectRepositoryChangeIndex changeIndex;

	/** The delta of the change index. */
	private KeyDelta changeDelta;

	/** Sets the project repository change index and its delta. */
	@ASolmeRioParameter(name = ProjectRepositoryChangeIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "Sets the source for the repository changes.")
	public void setRepositoryChangesInput(
			@ASolmeRioAttribute(name = "r-index", description = "The index used for the repository changes.") ProjectRepositoryChangeIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta of the changes.") KeyDelta delta) {
		// Exactly one occurrence is required; both fields must be set before getChangeEntries,
		// which dereferences them.
		changeIndex = index;
		changeDelta = delta;
	}

	/** Returns the changes of the delta. */
	protected List<RepositoryChangeEntry> getChangeEntries() throws StorageException {
		// Only added or changed keys of the delta count, so change-index keys removed in this
		// delta yield no entries.
		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());
		return changeIndex.getEntries(pathAndRevisions, false);
	}
}
