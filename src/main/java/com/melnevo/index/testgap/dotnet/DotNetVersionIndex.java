package com.melnevo.index.testgap.dotnet;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Index that stores the timestamp of the first upload of each program
 * version.
 */
@AIndex(name = DotNetVersionIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class DotNetVersionIndex extends LongIndex implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "dot-net-program-versions";

	/** Constructor */
	public DotNetVersionIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the given timestamp for the given version unless a different
	 * timestamp is already stored for it. In that case a warning is logged and
	 * the already stored timestamp is returned. Otherwise the given timestamp
	 * is returned.
	 */
	public long setTimestampForVersionUnlessItExists(String programVersion, long timestamp, ILogger logger)
			throws StorageException {
		// Getting null means this version has no stored timestamp yet, so the given one is stored.
		Long indexedTimestamp = getValue(programVersion);
		// An equal timestamp falls through and is written again, which changes nothing; only a
		// differing one keeps the first upload's value.
		if (indexedTimestamp != null && !indexedTimestamp.equals(timestamp)) {
			logger.warn("You uploaded new symbol files for an already existing version, but the timestamps for both uploads are different"
					+ " (was " + indexedTimestamp + ", is now " + timestamp
					+ "). Using the timestamp from the first " + "upload and merging the mappings from both uploads.");
			return indexedTimestamp;
		}

		setValue(programVersion, timestamp);
		return timestamp;
	}
}
