/*
 * Renames one branch inside a multi-branch store of a backup by rewriting the keys of the store
 * chosen with the store option. processStore walks all keys once. Commit records stored under the
 * commit key prefix followed by the source branch are decoded, have their commit names retargeted
 * through migrateCommitName, and are re-encoded under the target branch. Any other key that starts
 * with the source branch bytes only has that prefix swapped. The rebuilt in-memory store is then
 * exported into the zip stream handed in by processStore's caller, and both branch options must be
 * set before processing runs.
 */
package com.melnevo.index.external.tools;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.options.AOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Tool to rename the branch of a storage with multiple branches.
 */
public class BranchRenamer extends BackupModifierToolBase {

	/**
	 * Marker that opens every commit record key; the branch name follows it directly, then the
	 * rest of the key.
	 */
	private static final byte[] COMMIT_KEY_PREFIX = StringUtils.stringToBytes("#-#COMMIT#-#");

	private String storeName;

	private byte[] targetBranchBytes;
	private byte[] sourceBranchBytes;

	@Override
	protected EStorageSystemVersion getExpectedStorageSystemVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V33;
	}

	@Override
	protected String getChangedStoreName() {
		return storeName;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void processStore(InMemoryStore inputStore, ZipOutputStream zos) throws StorageException, IOException {
		// Commit records are read and written through these compressing wrappers, while all other
		// values are copied as raw bytes through the unwrapped stores and never decompressed.
		CompressingStore compressedInputStore = new CompressingStore(inputStore);
		InMemoryStore outputStore = new InMemoryStore();
		CompressingStore compressedOutputStore = new CompressingStore(outputStore);

		List<byte[]> keys = StorageUtils.listKeys(compressedInputStore);
		for (byte[] key : keys) {
			// Example with source 'main' and target 'dev': a key made of the commit prefix, 'main'
			// and a tail X becomes the commit prefix, 'dev' and X.
			if (hasPrefix(key, ByteArrayUtils.concat(COMMIT_KEY_PREFIX, sourceBranchBytes))) {
				byte[] newKey = ByteArrayUtils.concat(COMMIT_KEY_PREFIX, targetBranchBytes,
						Arrays.copyOfRange(key, COMMIT_KEY_PREFIX.length + sourceBranchBytes.length, key.length));
				BranchCommitInfo info = (BranchCommitInfo) StorageUtils
						.deserialize(compressedInputStore.get(key));
				// Depth and status are carried over unchanged; only the three commit names are
				// retargeted.
				BranchCommitInfo newInfo = new BranchCommitInfo(
						migrateCommitName(info.getCommitName()),
						migrateCommitName(info.getParentCommitName()),
						migrateCommitName(info.getDeltaPredecessorCommitName()),
						info.getDepth(),
						info.getStatus());

				compressedOutputStore.put(newKey, StorageUtils.serialize(newInfo));
			} else {
				byte[] newKey = key;
				// A data key such as 'main' followed by X becomes 'dev' followed by X; keys that
				// start with anything else keep their name.
				if (hasPrefix(key, ByteArrayUtils.concat(sourceBranchBytes))) {
					newKey = ByteArrayUtils.concat(targetBranchBytes,
							Arrays.copyOfRange(key, sourceBranchBytes.length, key.length));
				}

				outputStore.put(newKey, inputStore.get(key));
			}
		}

		System.out.println("Writing modified store");
		// The wrapper is flushed but not closed, since closing a DataOutputStream also closes the
		// zip stream underneath it.
		DataOutputStream dos = new DataOutputStream(zos);
		StorageUtils.exportStore(outputStore, dos);
		dos.flush();
	}

	/**
	 * Returns null, and names without the source prefix, unchanged; otherwise swaps the leading
	 * source bytes for the target bytes.
	 */
	private byte[] migrateCommitName(byte[] commitName) {
		if (commitName == null || !hasPrefix(commitName, sourceBranchBytes)) {
			return commitName;
		}
		return ByteArrayUtils.concat(targetBranchBytes,
				Arrays.copyOfRange(commitName, sourceBranchBytes.length, commitName.length));
	}

	/**
	 * Compares the first prefix.length bytes of the key with the prefix; copyOfRange zero-pads a
	 * key that is shorter than the prefix.
	 */
	private static boolean hasPrefix(byte[] key, byte[] prefix) {
		return Arrays.equals(prefix, Arrays.copyOfRange(key, 0, prefix.length));
	}

	@AOption(shortName = 's', longName = "source", description = "Set the name of the source branch to migrate away from.")
	public void setSourceBranch(String sourceBranch) {
		// Each branch option may be given only once; a repeat is rejected through exitIfFalse.
		exitIfFalse(sourceBranchBytes == null, "May only set branch once!");
		sourceBranchBytes = StringUtils.stringToBytes(sourceBranch);
	}

	@AOption(shortName = 'i', longName = "store", description = "Set the name of the branched store to modify.")
	public void setStore(String storeName) {
		exitIfFalse(this.storeName == null, "May only set branch once!");
		this.storeName = storeName;
	}

	@AOption(shortName = 't', longName = "target", description = "Set the name of the target branch to migrate to.")
	public void setTargetBranch(String targetBranch) {
		exitIfFalse(targetBranchBytes == null, "May only set branch once!");
		targetBranchBytes = StringUtils.stringToBytes(targetBranch);
	}
}
