package com.melnevo.index.repository.git;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index storing information about a git repository.
 */
@AIndex(name = "(dynamic)", options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK })
public class GitRepositoryInfoIndex extends IndexBase implements IProjectIndexWithDynamicName {

	/** Name of index without prefix/postfix. */
	public static final String BASE_NAME = "git-repository-infos";

	// Single store key under which the whole branch-by-commit map is serialized.
	private static final String BRANCHNAME_BY_COMMIT_NAME_KEY = "branch-names";
	// Lazily loaded cache of the stored map; null means it has not been read since the last write.
	private Map<String, String> branchNamesByCommitName;

	/** Constructor. */
	public GitRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/** @return the map of branch names by commit names. */
	@SuppressWarnings("unchecked")
	public Map<String, String> getBranchNamesByCommitName() throws StorageException {
		if (branchNamesByCommitName != null) {
			return branchNamesByCommitName;
		}
		branchNamesByCommitName = (Map<String, String>) StorageUtils
				.deserialize(store.getWithString(BRANCHNAME_BY_COMMIT_NAME_KEY));
		// With nothing stored under the key an empty map is used and cached.
		if (branchNamesByCommitName == null) {
			branchNamesByCommitName = new HashMap<>();
		}
		return branchNamesByCommitName;
	}

	/**
	 * Stores the given map of branch names as data about the checked out
	 * commits, replacing the previously stored map.
	 */
	public void persistBranchNamesByCommitName(Map<String, String> branchNamesByCommitName)
			throws StorageException {
		// The map is copied into a HashMap before serializing and replaces the whole previous
		// entry; the cache is then cleared so the next read reloads from storage.
		store.putWithString(BRANCHNAME_BY_COMMIT_NAME_KEY, StorageUtils.serialize(new HashMap<>(branchNamesByCommitName)
		));
		// unload cached map, so it is read again on next access
		this.branchNamesByCommitName = null;
	}

	/**
	 * Returns the branch name for the given commit. The names are expected
	 * to have been previously stored by
	 * {@link #persistBranchNamesByCommitName(Map)}.
	 *
	 * @throws StorageException
	 *             {@link StorageException} if storage is not accessible,
	 *             crashed, ...
	 */
	public String getBranchName(String commitName) throws StorageException {
		// Returns null for a commit without a stored branch name.
		return getBranchNamesByCommitName().get(commitName);
	}
}
