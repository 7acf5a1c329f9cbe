package org.solmerio.engine.index.repository.base;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maps repository URLs to the names of the change retriever triggers polling them, so a commit hook can start them.
 */
@AIndex(name = RepositoryToTriggerMappingIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class RepositoryToTriggerMappingIndex extends IndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "repository-to-trigger";

	/** Separates URL and trigger name in keys. */
	private static final String SEPARATOR = "\u0000";

	/** Constructor. */
	public RepositoryToTriggerMappingIndex(IStore store) {
		super(store);
	}

	/** Records that the trigger polls the repository URL. */
	public void insertMapping(String repositoryUrl, String triggerName) throws StorageException {
		store.putWithString(repositoryUrl + SEPARATOR + triggerName, new byte[0]);
	}

	/** Returns the names of the triggers whose repository URL starts with the given URL prefix. */
	public Set<String> getTriggerNamesForURL(String urlPrefix) throws StorageException {
		Set<String> triggerNames = new TreeSet<>();
		store.scan(urlPrefix, (key, value) -> {
			String stringKey = new String(key, StandardCharsets.UTF_8);
			triggerNames.add(stringKey.substring(stringKey.lastIndexOf(SEPARATOR) + 1));
		});
		return triggerNames;
	}
}
