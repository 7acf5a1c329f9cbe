package com.melnevo.index.code_change;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index of the old regions not matched yet, keyed by branch, parent branch and
 * content hash, so regions whose content moved (e.g. to another file) can be
 * found by their content.
 */
@AIndex(name = MatchRegionCloneIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class MatchRegionCloneIndex extends SerializationBasedValueIndexBase<MatchRegion> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "match-region-clones";

	/** Separator of key parts (not allowed in branch names). */
	private static final String SEPARATOR = ":";

	/** Constructor. */
	public MatchRegionCloneIndex(IStore store) {
		super(store);
	}

	/** Removes all regions of the branch. */
	public void clear(String branch) throws StorageException {
		// The trailing separator keeps clearing branch "main" from also removing the regions of
		// branch "main-2".
		removeValues(getEntriesStartingWith(branch + SEPARATOR).extractFirstList());
	}

	/** Marks the commit whose regions are stored for its branch. */
	public void setCurrentCommit(CommitDescriptor commit) throws StorageException {
		// Written directly to the store as the UTF-8 decimal text of the timestamp, not as a
		// serialized value.
		store.putWithString(HIDDEN_KEY_PREFIX + "commit" + SEPARATOR + commit.getBranchName(),
				Long.toString(commit.getTimestamp()).getBytes(StandardCharsets.UTF_8));
	}

	/** Adds an (old) region. */
	public void addRegion(String branch, String parentBranch, MatchRegion region) throws StorageException {
		// The key ends with the qualified name, so regions with equal content but different names
		// are kept apart; re-adding the same name and hash replaces the earlier entry.
		setValue(key(branch, parentBranch, region), region);
	}

	/** Removes the region. */
	public void removeRegion(String branch, String parentBranch, MatchRegion region) throws StorageException {
		removeValue(key(branch, parentBranch, region));
	}

	/** Returns the regions with the given content hash. */
	public List<MatchRegion> getRegionsWithContentHash(String branch, String parentBranch, String contentHash)
			throws StorageException {
		// The empty last part leaves a trailing separator, so hash "ab" does not also match keys
		// whose hash is "abc".
		return getEntriesStartingWith(String.join(SEPARATOR, branch, parentBranch, contentHash, ""))
				.extractSecondList();
	}

	/** Returns the key of the region. */
	private static String key(String branch, String parentBranch, MatchRegion region) {
		// The hash comes before the name so that all regions with one content hash share a key
		// prefix for the lookup above.
		return String.join(SEPARATOR, branch, parentBranch, region.getContentHash(), region.getQualifiedName());
	}
}
