package com.melnevo.index.repository.tfs;

import java.util.Map;
import java.util.OptionalInt;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Allows storing meta-info about the TFS repository */
@AIndex(name = "(dynamic)", options = EStorageOption.COMPRESSED)
public class TfsRepositoryInfoIndex extends IndexBase implements IRollbackableIndex, IProjectIndexWithDynamicName {

	/** Base name of the index. */
	public static final String BASE_NAME = "tfs-repository-infos";

	/** Constructor. */
	public TfsRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the last scanned version if available.
	 */
	public OptionalInt getLastScanRevision(String branch) throws StorageException {
		// Each branch name is a key whose value holds one revision stored as an int in bytes; a
		// branch never scanned has no entry and yields an empty result.
		byte[] byteArray = store.getWithString(branch);
		if (byteArray != null) {
			return OptionalInt.of(ByteArrayUtils.byteArrayToInt(byteArray));
		}
		return OptionalInt.empty();
	}

	/** Set the revision up to which the changes have been scanned */
	public void setLastScanRevision(String branch, int revision) throws StorageException {
		// Overwrites any earlier revision for the branch.
		store.putWithString(branch, ByteArrayUtils.intToByteArray(revision));
	}

	/** Clears the whole store. */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// The branch timestamps are ignored; every branch loses its entry and must be scanned
		// again from the start.
		StorageUtils.clearStore(store);
	}
}
