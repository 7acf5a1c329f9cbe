package org.solmerio.engine.persistence.store.hist;

import java.util.Objects;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Tells which point of the history of a historized store is accessed: the head or a timestamp, of a branch (for
 * branched stores) or without branch, and optionally a timestamp at which writes are recorded.
 */
public class HistoryAccessOption {

	/** The branch; null for unbranched access. */
	private final String branchName;

	/** The timestamp read; null to read the head. */
	private final Long readTimestamp;

	/** The timestamp written; null for read-only access. */
	private final Long writeTimestamp;

	/** Branch of the explicit parent of the written commit, or null. */
	private String explicitParentBranchName;

	/** Timestamp of the explicit parent of the written commit. */
	private long explicitParentTimestamp;

	/** Constructor. */
	private HistoryAccessOption(String branchName, Long readTimestamp, Long writeTimestamp) {
		// Instances come only from the factory methods; the explicit parent is set afterwards.
		this.branchName = branchName;
		this.readTimestamp = readTimestamp;
		this.writeTimestamp = writeTimestamp;
	}

	/** Reads the branch at the timestamp. */
	public static HistoryAccessOption readTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, null);
	}

	/** Reads the head of the branch. */
	public static HistoryAccessOption readHead(String branchName) {
		return new HistoryAccessOption(branchName, null, null);
	}

	/** Reads the head of the branch and writes a new commit at the timestamp. */
	public static HistoryAccessOption readHeadWriteTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, null, timestamp);
	}

	/** Reads the unbranched history at the timestamp. */
	public static HistoryAccessOption readTimestampUnbranched(long timestamp) {
		return new HistoryAccessOption(null, timestamp, null);
	}

	/** Reads the unbranched head. */
	public static HistoryAccessOption readHeadUnbranched() {
		return new HistoryAccessOption(null, null, null);
	}

	/** Reads the unbranched head and writes at the timestamp. */
	public static HistoryAccessOption readHeadWriteTimestampUnbranched(long timestamp) {
		return new HistoryAccessOption(null, null, timestamp);
	}

	/** Sets the parent of the commit written (instead of the newest earlier commit of the branch). */
	public void setExplicitParentCommit(String branchName, long timestamp) {
		explicitParentBranchName = branchName;
		explicitParentTimestamp = timestamp;
	}

	/** Returns the branch name (null for unbranched access). */
	public String getBranchName() {
		return branchName;
	}

	/** Returns whether the head is read. */
	public boolean isReadHead() {
		return readTimestamp == null;
	}

	/** Returns the timestamp read, else the timestamp written, else {@link Long#MAX_VALUE} (the head). */
	public long getTimestamp() {
		if (readTimestamp != null) {
			return readTimestamp;
		}
		if (writeTimestamp != null) {
			return writeTimestamp;
		}
		return Long.MAX_VALUE;
	}

	/** Returns the timestamp read, or the current time when reading the head. */
	public long getTimestampOrNow() {
		if (readTimestamp != null) {
			return readTimestamp;
		}
		// The value changes from call to call, so callers needing one stable time must keep the
		// result.
		return System.currentTimeMillis();
	}

	/** Returns the same access without branch. */
	public HistoryAccessOption cloneToUnbranchedAccessOption() {
		// The explicit parent is not carried over to the unbranched copy.
		return new HistoryAccessOption(null, readTimestamp, writeTimestamp);
	}

	/** Returns the same access on the given branch. */
	public HistoryAccessOption cloneToBranchedAccessOption(String branchName) {
		HistoryAccessOption clone = new HistoryAccessOption(branchName, readTimestamp, writeTimestamp);
		clone.setExplicitParentCommit(explicitParentBranchName, explicitParentTimestamp);
		return clone;
	}

	/**
	 * Creates the view of the (compressed) raw store of a historized store for this access. Writes to branched stores
	 * need a branch; unbranched reads of them read the main line.
	 */
	public IStore createStore(IStore rawStore, SchemaEntry schemaEntry) throws StorageException {
		if (!schemaEntry.usesOption(EStorageOption.BRANCHED)) {
			// An anonymous subclass, because the base class is abstract.
			return new HistorizingStoreBase(rawStore, readTimestamp, writeTimestamp) {
				// all behaviour in the base class
			};
		}
		// Writes into a branched store must name a branch to commit on.
		if (branchName == null && writeTimestamp != null) {
			throw new StorageException("Branched store " + rawStore.getName() + " needs a branched history access");
		}
		if (branchName == null) {
			// an unbranched read follows the main line: the branch of the oldest commit, from which the others fork
			Pair<String, Long> oldest = null;
			for (byte[] key : BranchedStoreUtils.getCommitKeys(rawStore)) {
				Pair<String, Long> commit = BranchedStoreUtils.parseCommitKey(key);
				if (oldest == null || commit.getSecond() < oldest.getSecond()) {
					oldest = commit;
				}
			}
			if (oldest == null) {
				// Without any commit, the reading store gets a commit name built from an empty
				// branch and -1.
				return new BranchCommitReadingStore(rawStore, BranchedStoreUtils.createCommitName("", -1));
			}
			// The recursion ends at once, since the copy has a branch and no write timestamp.
			return cloneToBranchedAccessOption(oldest.getFirst()).createStore(rawStore, schemaEntry);
		}
		if (writeTimestamp == null) {
			// Long.MAX_VALUE selects the newest commit of the branch.
			long timestamp = Long.MAX_VALUE;
			if (readTimestamp != null) {
				timestamp = readTimestamp;
			}
			BranchCommitInfo commit = BranchedStoreUtils.getNewestCommitBeforeOrAt(branchName, timestamp, rawStore);
			if (commit == null) {
				return new BranchCommitReadingStore(rawStore, BranchedStoreUtils.createCommitName(branchName, -1));
			}
			return new BranchCommitReadingStore(rawStore, commit.getCommitName());
		}
		byte[] parentCommitName = null;
		if (explicitParentBranchName != null) {
			parentCommitName = BranchedStoreUtils.createCommitName(explicitParentBranchName, explicitParentTimestamp);
		} else {
			// Searching up to writeTimestamp - 1 keeps a commit at the write timestamp itself from
			// becoming its own parent; a write at 1000 looks at 999 and earlier.
			BranchCommitInfo parent = BranchedStoreUtils.getNewestCommitBeforeOrAt(branchName, writeTimestamp - 1,
					rawStore);
			if (parent != null) {
				parentCommitName = parent.getCommitName();
			}
		}
		return new BranchCommitInsertingStore(rawStore, BranchedStoreUtils.createCommitName(branchName, writeTimestamp),
				parentCommitName);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof HistoryAccessOption)) {
			return false;
		}
		HistoryAccessOption option = (HistoryAccessOption) other;
		return Objects.equals(branchName, option.branchName) && Objects.equals(readTimestamp, option.readTimestamp)
				&& Objects.equals(writeTimestamp, option.writeTimestamp)
				&& Objects.equals(explicitParentBranchName, option.explicitParentBranchName)
				&& explicitParentTimestamp == option.explicitParentTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Uses a subset of the fields compared in equals, so equal options still get equal hashes.
		return Objects.hash(branchName, readTimestamp, writeTimestamp);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		String read = "head";
		if (readTimestamp != null) {
			read = String.valueOf(readTimestamp);
		}
		return "read " + read + (writeTimestamp == null ? "" : ", write " + writeTimestamp)
				+ (branchName == null ? "" : " on branch " + branchName);
	}
}
