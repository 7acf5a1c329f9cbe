/*
 * Moves the .NET method mapping store from the V16 layout to a branched one by putting the
 * configured branch name in front of keys and commit names. processStore reads every key once.
 * Commit records are decoded, their commit names are prefixed via migrateCommitName, and they are
 * written back compressed under a key with the branch inserted after the commit prefix. Other keys
 * get the branch prepended unless they are hidden storage-system keys. The result is exported into
 * the given zip stream, and the branch option must be set first.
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
 * Migrates a method mapping index from store version 2.0.6 to 3.0.
 */
public class DotNetMethodMappingIndex206To30Migrator extends BackupModifierToolBase {

	/** The store name of the method mapping index. */
	private static final String STORE_NAME = "dot-net-method-mappings";

	private static final byte[] COMMIT_KEY_PREFIX = StringUtils.stringToBytes("#-#COMMIT#-#");

	/**
	 * Hidden storage-system keys begin with these bytes, and so does the commit prefix.
	 */
	private static final byte[] STORAGE_SYSTEM_HIDDEN_KEY_PREFIX = StringUtils.stringToBytes("#-#");

	private String branch;

	private byte[] branchBytes;

	@Override
	protected EStorageSystemVersion getExpectedStorageSystemVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V16;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getChangedStoreName() {
		return STORE_NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void processStore(InMemoryStore inputStore, ZipOutputStream zos) throws StorageException, IOException {
		CompressingStore compressedInputStore = new CompressingStore(inputStore);
		InMemoryStore outputStore = new InMemoryStore();
		CompressingStore compressedOutputStore = new CompressingStore(outputStore);

		List<byte[]> keys = StorageUtils.listKeys(compressedInputStore);
		for (byte[] key : keys) {
			// The commit test must come before the hidden-key test, because commit keys also start
			// with the hidden prefix and would otherwise be copied without a branch.
			if (hasPrefix(key, COMMIT_KEY_PREFIX)) {
				// With branch 'b', a key made of the commit prefix plus X becomes the commit
				// prefix plus 'b' plus X.
				byte[] newKey = ByteArrayUtils.concat(COMMIT_KEY_PREFIX, branchBytes,
						Arrays.copyOfRange(key, COMMIT_KEY_PREFIX.length, key.length));
				BranchCommitInfo info = (BranchCommitInfo) StorageUtils
						.deserialize(compressedInputStore.get(key));
				BranchCommitInfo newInfo = new BranchCommitInfo(
						migrateCommitName(info.getCommitName()),
						migrateCommitName(info.getParentCommitName()),
						migrateCommitName(info.getDeltaPredecessorCommitName()),
						info.getDepth(),
						info.getStatus());

				compressedOutputStore.put(newKey, StorageUtils.serialize(newInfo));
			} else {
				byte[] newKey = key;
				if (!hasPrefix(key, STORAGE_SYSTEM_HIDDEN_KEY_PREFIX)) {
					// A plain key X becomes 'b' followed by X; hidden keys are copied under their
					// old name.
					newKey = ByteArrayUtils.concat(branchBytes, key);
				}

				// Non-commit values are moved as raw bytes past the compressing wrapper, so they
				// are never decompressed or recompressed.
				outputStore.put(newKey, inputStore.get(key));
			}
		}

		System.out.println("Writing modified store");
		// Flushed but not closed, since closing a DataOutputStream also closes the zip stream
		// underneath it.
		DataOutputStream dos = new DataOutputStream(zos);
		StorageUtils.exportStore(outputStore, dos);
		dos.flush();
	}

	/**
	 * Every non-null commit name gets the branch prepended, so parent and delta predecessor names
	 * match the renamed commit keys; null stays null.
	 */
	private byte[] migrateCommitName(byte[] commitName) {
		if (commitName == null) {
			return null;
		}
		return ByteArrayUtils.concat(branchBytes, commitName);
	}

	private static boolean hasPrefix(byte[] key, byte[] prefix) {
		return Arrays.equals(prefix, Arrays.copyOfRange(key, 0, prefix.length));
	}

	@AOption(shortName = 'b', longName = "branch", description = "Set the name of the branch to set.")
	public void setBranch(String branch) {
		// branch only detects a second use of the option; branchBytes is what the key rewriting
		// uses.
		exitIfFalse(this.branch == null, "May only set branch once!");
		this.branch = branch;

		branchBytes = StringUtils.stringToBytes(branch);
	}
}
