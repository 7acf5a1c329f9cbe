package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for indexes that store a {@link RepositoryChangeEntry} for every
 * changed file per path, revision and branch.
 * <p>
 * Entries are stored under keys of the form
 * <code>files:path;-;revision;-;branch</code>. The value holds the change type
 * and the commit, and optionally the origin commit and origin path.
 */
public abstract class RepositoryChangeIndexBase extends IndexBase implements IRollbackableIndex {
	/** Separator used between the parts of keys and values. */
	private static final String SEPARATOR = ";-;";

	/** Key space within index used for storing files. */
	private static final String FILES_KEY_PREFIX = "files:";

	/** Constructor. */
	public RepositoryChangeIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Helper method to create a list of paths and revisions from a list of keys.
	 */
	public static List<String> getPathAndRevisionsFromKeys(List<String> keys) {
		// Keys without the files: prefix are dropped, so the result can be shorter than the input.
		// For example, files:a.java;-;r1;-;main becomes a.java;-;r1;-;main, which is the form
		// getEntries expects.
		return CollectionUtils.filterAndMap(keys, key -> key.startsWith(FILES_KEY_PREFIX), key -> StringUtils.stripPrefix(key, FILES_KEY_PREFIX));
	}

	/** Adds the given changed files to the index. */
	public void addChangedFiles(List<RepositoryChangeEntry> entries) throws StorageException {
		PairList<byte[], byte[]> values = new PairList<>();

		for (RepositoryChangeEntry entry : entries) {
			String originPath = entry.getOriginPath();
			// The value layout is TYPE;-;commit, or TYPE;-;commit;-;originCommit;-;originPath.
			// buildEntry tells the two apart by the number of parts.
			String valueAsString = entry.getChangeType().name() + SEPARATOR + entry.getCommit();
			if (originPath != null) {
				// The origin commit must be non-null whenever an origin path is set, because
				// toString is called on it.
				valueAsString += SEPARATOR + entry.getOriginCommit().toString() + SEPARATOR + originPath;
			}
			values.add(StringUtils.stringToBytes(makeFileKey(entry.getPath(), entry.getRevision(), entry.getCommit().getBranchName())), StringUtils
					.stringToBytes(valueAsString));
		}

		// All entries are written in one batched put.
		store.put(values);
	}

	/** Builds the actual storage key for a file. */
	public static String makeFileKey(String path, String revision, String branchName) {
		// For example, path src/A.java, revision r7 and branch main give
		// files:src/A.java;-;r7;-;main. No part may contain the separator, because reads split on
		// it.
		return FILES_KEY_PREFIX + path + SEPARATOR + revision + SEPARATOR + branchName;
	}

	/**
	 * Returns the {@link RepositoryChangeEntry} for a series of files with the
	 * given paths and revisions.
	 *
	 * @param pathAndRevisions
	 *            file keys without the files prefix, i.e. path, revision and
	 *            branch joined by the separator.
	 * @param preserveNull
	 *            if true, null will be present in the list if the revision
	 *            could not be found. Otherwise, the returned list will be
	 *            shorter in this case
	 */
	public List<RepositoryChangeEntry> getEntries(List<String> pathAndRevisions, boolean preserveNull) throws StorageException {
		List<String> keys = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		List<String> revisions = new ArrayList<>();
		for (String pathAndRevision : pathAndRevisions) {
			// Each input needs at least one separator, or indexing the split result throws
			// ArrayIndexOutOfBoundsException.
			String revision = getRevisionPart(pathAndRevision);
			revisions.add(revision);

			String path = getPathPart(pathAndRevision);
			paths.add(path);

			keys.add(FILES_KEY_PREFIX + pathAndRevision);
		}

		// The loop below relies on the returned list lining up with keys by position, so that
		// paths and revisions match by index.
		List<byte[]> bytes = store.getWithStrings(keys);

		List<RepositoryChangeEntry> result = new ArrayList<>();
		for (int i = 0; i < bytes.size(); i++) {
			if (bytes.get(i) != null) {
				result.add(buildEntry(paths.get(i), revisions.get(i), bytes.get(i)));
			} else if (preserveNull) {
				result.add(null);
			}
		}

		return result;
	}

	/** Extracts the path part from a path and revision key. */
	private static String getPathPart(String pathAndRevision) {
		// With a limit of 2, everything after the first separator stays together, and only the
		// leading path is used.
		return pathAndRevision.split(SEPARATOR, 2)[0];
	}

	/** Extracts the revision part from a path and revision key. */
	private static String getRevisionPart(String pathAndRevision) {
		// A limit of 3 isolates the revision, and the branch ends up in the third element. The
		// separator has no regex metacharacters, so split matches it literally.
		return pathAndRevision.split(SEPARATOR, 3)[1];
	}

	/**
	 * Builds the entry from the various parts
	 */
	private static RepositoryChangeEntry buildEntry(String path, String revision, byte[] valueBytes) {
		String valueAsString = StringUtils.bytesToString(valueBytes);
		// Two parts mean there is no origin, and four parts carry the origin commit and origin
		// path. Any other count leaves the origin null.
		String[] parts = valueAsString.split(SEPARATOR);

		ERepositoryChangeType changeType = EnumUtils.valueOf(ERepositoryChangeType.class, parts[0]);

		CommitDescriptor commit = CommitDescriptor.fromStringRepresentation(parts[1]);

		CommitDescriptor originCommit = null;
		String originPath = null;
		if (parts.length == 4) {
			originCommit = CommitDescriptor.fromStringRepresentation(parts[2]);
			originPath = parts[3];
		}

		return new RepositoryChangeEntry(path, revision, changeType, commit, originPath, originCommit);
	}

	/** Scans the index to return all changes. */
	public Set<RepositoryChangeEntry> getChanges() throws StorageException {
		final Set<RepositoryChangeEntry> result = new HashSet<>();
		store.scan(FILES_KEY_PREFIX, new IKeyValueCallback() {

			@Override
			public void callback(byte[] key, byte[] value) {
				// Path and revision come from the key; the value only supplies the change type and
				// commits.
				String pathAndRevision = StringUtils.stripPrefix(StringUtils.bytesToString(key), FILES_KEY_PREFIX);
				result.add(buildEntry(getPathPart(pathAndRevision), getRevisionPart(pathAndRevision), value));
			}
		});
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// Keys are collected from a full scan first and then removed in one call, rather than
		// deleted while scanning.
		List<String> deleteKeys = new ArrayList<>();
		for (RepositoryChangeEntry change : getChanges()) {
			if (RollbackTrigger.shouldBeDeleted(change.getCommit(), timestampByBranch)) {
				// The rebuilt key matches the stored one, because addChangedFiles used the
				// commit's branch name as the branch part of the key.
				deleteKeys.add(makeFileKey(change.getPath(), change.getRevision(), change.getCommit().getBranchName()));
			}
		}
		store.removeWithStrings(deleteKeys);
	}

}
