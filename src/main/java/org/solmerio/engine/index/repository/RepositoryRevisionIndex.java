package org.solmerio.engine.index.repository;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Project index mapping repository revisions to the commits they were analyzed as (several commits may share a
 * revision, e.g. for several repositories or branches). Stores the repository identifier per commit.
 */
@AIndex(name = RepositoryRevisionIndex.INDEX_NAME)
public class RepositoryRevisionIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "revisions";

	/** Separates revision and commit in keys. */
	private static final String SEPARATOR = "\u0000";

	/** Constructor. */
	public RepositoryRevisionIndex(IStore store) {
		super(store);
	}

	/** Records that the revision of the given repository was analyzed as the commit. */
	public void addCommit(String revision, CommitDescriptor commit, String repositoryIdentifier)
			throws StorageException {
		store.putWithString(revision + SEPARATOR + commit, StringUtils.stringToBytes(repositoryIdentifier));
	}

	/** Returns the commits of the revision (sorted) with their repository identifiers. */
	public PairList<CommitDescriptor, String> getCommits(String revision) throws StorageException {
		PairList<CommitDescriptor, String> result = new PairList<>();
		String prefix = revision + SEPARATOR;
		store.scan(prefix, (key, value) -> {
			String commit = StringUtils.stripPrefix(new String(key, StandardCharsets.UTF_8), prefix);
			result.add(CommitDescriptor.fromStringRepresentation(commit), StringUtils.bytesToString(value));
		});
		result.sort((pair1, pair2) -> pair1.getFirst().compareTo(pair2.getFirst()));
		return result;
	}

	/** Returns the earliest commit of the revision (if any). */
	public Optional<CommitDescriptor> getFirstCommit(String revision) throws StorageException {
		return getCommits(revision).extractFirstList().stream().min(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
	}

	/** Returns all revisions stored. */
	public Set<String> getAllRevisions() throws StorageException {
		Set<String> revisions = new TreeSet<>();
		store.scanKeys(new byte[0], (key, value) -> {
			String stringKey = new String(key, StandardCharsets.UTF_8);
			revisions.add(stringKey.substring(0, stringKey.indexOf(SEPARATOR)));
		});
		return revisions;
	}

	/** {@inheritDoc} Removes the commits after the rollback time of their branch. */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		List<byte[]> removedKeys = new ArrayList<>();
		store.scanKeys(new byte[0], (key, value) -> {
			String stringKey = new String(key, StandardCharsets.UTF_8);
			CommitDescriptor commit = CommitDescriptor
					.fromStringRepresentation(stringKey.substring(stringKey.indexOf(SEPARATOR) + 1));
			Long rollbackTimestamp = timestampByBranch.get(commit.getBranchName());
			if (rollbackTimestamp != null && commit.getTimestamp() > rollbackTimestamp) {
				removedKeys.add(key);
			}
		});
		store.remove(removedKeys);
	}
}
