package com.melnevo.index.architecture.external;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** Index which keeps track of which uploaded architecture files were already analyzed. */
@AIndex(name = ArchitectureUploadAnalysisStateIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ArchitectureUploadAnalysisStateIndex
		extends SerializationBasedValueIndexBase<ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType>
		implements IProjectIndex, IRollbackableIndex {

	/** Delimiter used for the key. */
	private static final String KEY_DELIMITER = "#-#";

	/** The index name. */
	public static final String INDEX_NAME = "architecture-upload-state";

	/** Create a new instance. */
	public ArchitectureUploadAnalysisStateIndex(IStore store) {
		super(store);
	}

	/** The type of change for an uploaded architecture. */
	public enum EArchitectureUploadType {
		/** An architecture was uploaded. */
		ADD,
		/** An architecture was deleted. */
		DELETE
	}

	/** Removes the entry for the given architecture path and commit. */
	public void removeValue(String uniformPath, CommitDescriptor commit) throws StorageException {
		super.removeValue(createKey(uniformPath, commit));
	}

	/** Sets the {@link EArchitectureUploadType} for the given architecture path and commit. */
	public void setValue(String uniformPath, CommitDescriptor commit, EArchitectureUploadType value)
			throws StorageException {
		super.setValue(createKey(uniformPath, commit), value);
	}

	/** Returns the {@link EArchitectureUploadType} for the given architecture path and commit. */
	public EArchitectureUploadType getValue(String uniformPath, CommitDescriptor commit) throws StorageException {
		return getValue(createKey(uniformPath, commit));
	}

	/** Splits the given key and returns a pair of path and commit. */
	public static Pair<String, CommitDescriptor> splitKey(String key) {
		// String.split treats the delimiter as a regular expression; "#-#" has no special
		// characters, so it splits literally. A path containing "#-#" would yield more than three
		// parts and shift the timestamp index.
		String[] parts = key.split(KEY_DELIMITER);
		// Key order is branch, path, timestamp, so parts[1] is the path and parts[0] the branch;
		// e.g. "main#-#arch/a.architecture#-#1500" gives ("arch/a.architecture", main@1500).
		return new Pair<>(parts[1], new CommitDescriptor(parts[0], Long.valueOf(parts[2])));
	}

	/** Creates a key from the given architecture path and commit. */
	public static String createKey(String uniformPath, CommitDescriptor commit) {
		// Branch first keeps all keys of one branch adjacent, and the trailing delimiter in
		// prefixes below keeps "a" from matching "ab".
		return commit.getBranchName() + KEY_DELIMITER + uniformPath + KEY_DELIMITER + commit.getTimestamp();
	}

	/**
	 * Removes all analysis state entries for the given architecture paths on the commit's branch whose timestamp is
	 * not after the given commit.
	 */
	public void removeValuesAndPredecessors(Collection<String> uniformPaths, CommitDescriptor commit)
			throws StorageException {

		ArrayList<String> toRemove = new ArrayList<>();

		// Each prefix ends with the delimiter so only exact path matches on this branch are found,
		// not paths that merely start with the same text.
		List<String> keyPrefixes = uniformPaths.stream()
				.map(path -> commit.getBranchName() + KEY_DELIMITER + path + KEY_DELIMITER)
				.collect(Collectors.toList());

		for (Pair<String, EArchitectureUploadType> entry : getEntriesStartingWith(keyPrefixes)) {
			Pair<String, CommitDescriptor> keyComponents = splitKey(entry.getFirst());
			// Inclusive comparison: the entry at exactly the given commit is removed too, not only
			// older ones.
			if (keyComponents.getSecond().getTimestamp() <= commit.getTimestamp()) {
				toRemove.add(entry.getFirst());
			}
		}

		// Removal is collected first and applied once, so the store is not modified while its
		// entries are being iterated.
		removeValues(toRemove);
	}

	/** Removes all entries of the given branch that are newer than the given timestamp. */
	public void rollbackTo(String branchName, long timestamp) throws StorageException {

		// Scans every key, since keys start with the branch but the timestamp filter needs the
		// parsed value; cost grows with the whole index.
		List<String> keys = getAllKeys();
		List<String> keysToBeRemoved = new ArrayList<>();

		for (String key : keys) {
			CommitDescriptor keyCommit = splitKey(key).getSecond();

			// Strictly newer entries only; an entry at exactly the rollback timestamp survives.
			if (keyCommit.getTimestamp() > timestamp && keyCommit.getBranchName().equals(branchName)) {
				keysToBeRemoved.add(key);
			}
		}

		removeValues(keysToBeRemoved);
	}

	/** Rolls back each branch to its given timestamp. */
	public void performRollback(Map<String, Long> lastMatchingTimestampPerBranch) throws StorageException {
		// Branches missing from the map are left untouched.
		for (Map.Entry<String, Long> entry : lastMatchingTimestampPerBranch.entrySet()) {
			rollbackTo(entry.getKey(), entry.getValue());
		}
	}
}
