package org.solmerio.engine.persistence.store.branched;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Layout of branched stores. A commit name is the UTF-8 branch name, a 0 byte and the 8-byte timestamp. Each commit
 * has a {@link BranchCommitInfo} under {@link #COMMIT_KEY_PREFIX} followed by the commit name; the entries written in
 * a commit are kept under the commit name followed by the key (see {@link BranchCommitReadingStore}).
 */
public class BranchedStoreUtils {

	/** Prefix of the keys of commit infos. */
	private static final byte[] COMMIT_KEY_PREFIX = "#-#COMMIT#-#".getBytes(StandardCharsets.UTF_8);

	/** Separates branch name and timestamp in a commit name. */
	private static final byte SEPARATOR = 0;

	/** Length of separator and timestamp. */
	private static final int SUFFIX_LENGTH = 9;

	/** Creates the commit name. */
	public static byte[] createCommitName(String branchName, long timestamp) {
		byte[] branch = branchName.getBytes(StandardCharsets.UTF_8);
		// Example: "main" with timestamp 5 gives 13 bytes: 4 name bytes, a 0 byte, then 5 as 8
		// big-endian bytes. Non-negative timestamps thus sort by value in unsigned key order.
		return ByteBuffer.allocate(branch.length + SUFFIX_LENGTH).put(branch).put(SEPARATOR).putLong(timestamp).array();
	}

	/** Returns branch name and timestamp of the commit name. */
	public static Pair<String, Long> parseCommitName(byte[] commitName) {
		// Parses from the end, so a branch name holding a 0 byte still parses.
		int branchLength = commitName.length - SUFFIX_LENGTH;
		return new Pair<>(new String(commitName, 0, branchLength, StandardCharsets.UTF_8),
				ByteBuffer.wrap(commitName, branchLength + 1, 8).getLong());
	}

	/** Returns the key of the commit info of the commit. */
	public static byte[] commitKey(byte[] commitName) {
		return concat(COMMIT_KEY_PREFIX, commitName);
	}

	/** Returns the commit name of the commit info key. */
	public static byte[] extractCommitNameFromCommitKey(byte[] commitKey) {
		return Arrays.copyOfRange(commitKey, COMMIT_KEY_PREFIX.length, commitKey.length);
	}

	/** Returns branch name and timestamp of the commit info key. */
	public static Pair<String, Long> parseCommitKey(byte[] commitKey) {
		return parseCommitName(extractCommitNameFromCommitKey(commitKey));
	}

	/** Returns whether the commit exists in the store. */
	public static boolean commitExists(byte[] commitName, IStore store) throws StorageException {
		return store.get(commitKey(commitName)) != null;
	}

	/** Returns the commit info or null. */
	public static BranchCommitInfo readCommit(byte[] commitName, IStore store) throws StorageException {
		return StorageUtils.deserialize(store.get(commitKey(commitName)));
	}

	/** Returns the keys of all commit infos. */
	public static List<byte[]> getCommitKeys(IStore store) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(COMMIT_KEY_PREFIX, (key, value) -> keys.add(key));
		return keys;
	}

	/** Returns the keys of the commit infos of the branch, in ascending timestamp order. */
	public static List<byte[]> getCommitKeysForBranch(IStore store, String branchName) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// The separator keeps branch "ma" from matching the commits of "main".
		byte[] prefix = concat(COMMIT_KEY_PREFIX, branchName.getBytes(StandardCharsets.UTF_8), new byte[] { SEPARATOR });
		store.scanKeys(prefix, (key, value) -> {
			// Only keys of exactly the prefix plus an 8-byte timestamp belong to this branch;
			// longer names sharing the prefix are skipped.
			if (key.length == prefix.length + 8) {
				keys.add(key);
			}
		});
		return keys;
	}

	/** Returns the timestamp of the newest commit of the branch, or -1 if there is none. */
	public static long getLatestTimestampForBranch(IStore store, String branchName) throws StorageException {
		List<byte[]> keys = getCommitKeysForBranch(store, branchName);
		if (keys.isEmpty()) {
			return -1;
		}
		// The last key is the newest, because scans return keys in ascending order.
		return parseCommitKey(keys.get(keys.size() - 1)).getSecond();
	}

	/** Returns the newest commit of the branch with a timestamp up to the given one, or null. */
	public static BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp, IStore store)
			throws StorageException {
		byte[] newest = null;
		for (byte[] key : getCommitKeysForBranch(store, branchName)) {
			// Keys come in ascending order, so the last match is the newest one.
			if (parseCommitKey(key).getSecond() <= timestamp) {
				newest = key;
			}
		}
		if (newest == null) {
			return null;
		}
		return StorageUtils.deserialize(store.get(newest));
	}

	/**
	 * Removes all commits (infos and entries) newer than the timestamp given for their branch. Branches not in the
	 * map are kept.
	 */
	public static void performRollback(IStore store, Map<String, Long> timestampByBranch) throws StorageException {
		for (byte[] key : getCommitKeys(store)) {
			Pair<String, Long> commit = parseCommitKey(key);
			// Branches missing from the map keep all their commits; a commit exactly at the
			// cut-off is kept.
			Long cutOff = timestampByBranch.get(commit.getFirst());
			if (cutOff != null && commit.getSecond() > cutOff) {
				// Entries are removed before the info, so an interrupted rollback still finds the
				// commit and removes the rest on the next run.
				store.removeByPrefix(extractCommitNameFromCommitKey(key));
				store.remove(key);
			}
		}
	}

	/** Concatenates byte arrays. */
	static byte[] concat(byte[]... arrays) {
		// The buffer is sized to the sum of the lengths, so array() returns exactly the
		// concatenation.
		ByteBuffer buffer = ByteBuffer.allocate(Arrays.stream(arrays).mapToInt(array -> array.length).sum());
		for (byte[] array : arrays) {
			buffer.put(array);
		}
		return buffer.array();
	}
}
