package org.solmerio.engine.index.repository;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A project index that stores timestamp corrections and is queried with the conflicting timestamp. It maps both, the
 * original timestamps to the corrected timestamp and the corrected timestamp to a original timestamp and the
 * repository this timestamp occurs in. The index has {@link EStorageOption#NO_ROLLBACK}.
 * <p>
 * The original-to-corrected mapping is stored per repository and branch, the corrected-to-original mapping per branch.
 */
@AIndex(name = TimestampCorrectionIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class TimestampCorrectionIndex extends IndexBase implements IProjectIndex {

	/** Name of index as specified in Check configuration. */
	public static final String INDEX_NAME = "timestamp-corrections";

	/**
	 * Prefix for the keys mapping original timestamps to corrected ones.
	 */
	private static final String ORIGIN_TO_CORRECTED_PREFIX = "O:";

	/**
	 * Prefix for the keys mapping corrected timestamps to (origin timestamp, repository).
	 */
	private static final String CORRECTED_TO_ORIGIN_PREFIX = "C:";

	/**
	 * Separator between the parts of keys and between origin timestamp and repository in values. Used for building
	 * keys and splitting values.
	 */
	private static final String ORIGIN_REPOSITORY_TIMESTAMP_SEPARATOR = ":";

	/** Standard Constructor */
	public TimestampCorrectionIndex(IStore store) {
		super(store);
	}

	/**
	 * Obtains a new timestamp that is unique within the branch (only). If a corrected timestamp exists, this timestamp
	 * is returned. Otherwise the given timestamp is called origin timestamp. Starting from the origin timestamp, a
	 * timestamp is searched for, that is not used yet. The corrected timestamp is stored in the index and returned.
	 * A candidate timestamp of -1 is returned unchanged.
	 */
	public long obtainUniqueTimestamp(long candidateTimestamp, String branchName, String repositoryIdentifier)
			throws StorageException {
		// -1 bypasses correction entirely and is never stored in the index.
		if (candidateTimestamp == -1L) {
			return -1L;
		}

		// A timestamp already corrected for this repository and branch returns the same value
		// again, keeping repeated calls stable.
		Long correctedTimestamp = getCorrectedTimestamp(candidateTimestamp, branchName, repositoryIdentifier);
		if (correctedTimestamp != null) {
			return correctedTimestamp;
		}

		// now this is a timestamp we want to correct
		long originalTimestamp = candidateTimestamp;

		// Probes upward one millisecond at a time; if 1000 and 1001 are taken on the branch by
		// corrections, 1002 is chosen. Occupancy is checked only among corrected timestamps, not
		// among all commits.
		while (getOriginalTimestampAndRepository(candidateTimestamp, branchName) != null) {
			candidateTimestamp = candidateTimestamp + 1;
		}

		// now we found a not used timestamp
		setMapping(branchName, repositoryIdentifier, originalTimestamp, candidateTimestamp);
		return candidateTimestamp;
	}

	/**
	 * Sets a mapping of original timestamp to corrected timestamp.
	 */
	protected void setMapping(String branchName, String repositoryIdentifier, long originalTimestamp,
			long correctedTimestamp) throws StorageException {
		PairList<String, byte[]> values = new PairList<>();

		// map original timestamp to corrected one
		values.add(makeOriginToCorrectedKey(branchName, repositoryIdentifier, originalTimestamp),
				ByteArrayUtils.longToByteArray(correctedTimestamp));

		// map corrected timestamp to original timestamp
		values.add(makeCorrectedToOriginKey(correctedTimestamp, branchName),
				StringUtils.stringToBytes(originalTimestamp + ORIGIN_REPOSITORY_TIMESTAMP_SEPARATOR
						+ repositoryIdentifier));
		// Both directions are written in one put so a lookup in either direction finds the
		// mapping.
		store.putWithStrings(values);
	}

	/**
	 * Looks up the given timestamp within the corrected timestamps of the branch. If this timestamp is found, the
	 * original one and its repository are returned, otherwise <code>null</code>.
	 */
	protected Pair<Long, String> getOriginalTimestampAndRepository(long correctedTimestamp, String branchName)
			throws StorageException {
		String key = makeCorrectedToOriginKey(correctedTimestamp, branchName);
		String value = StringUtils.bytesToString(store.getWithString(key));
		if (value == null) {
			return null;
		}

		// The limit of 2 keeps any separator inside the repository identifier in the second part;
		// a value without a separator makes parts[1] throw.
		String[] parts = value.split(ORIGIN_REPOSITORY_TIMESTAMP_SEPARATOR, 2);
		try {
			return new Pair<>(Long.parseLong(parts[0]), parts[1]);
		} catch (NumberFormatException e) {
			throw new StorageException(e);
		}

	}

	/**
	 * Determines a corrected timestamp for the given original one within the branch.
	 */
	protected Long getCorrectedTimestamp(long originalTimestamp, String branchName, String repositoryIdentifier)
			throws StorageException {
		String key = makeOriginToCorrectedKey(branchName, repositoryIdentifier, originalTimestamp);
		byte[] value = store.getWithString(key);
		if (value == null) {
			return null;
		}

		return ByteArrayUtils.byteArrayToLong(value);
	}

	/** Returns the key for getting a corrected timestamp by original timestamp. */
	private static String makeOriginToCorrectedKey(String branchName, String repositoryIdentifier,
			long originalTimestamp) {
		// Branch and repository names containing ":" could make two different pairs produce the
		// same key.
		return ORIGIN_TO_CORRECTED_PREFIX + repositoryIdentifier + ORIGIN_REPOSITORY_TIMESTAMP_SEPARATOR + branchName
				+ ORIGIN_REPOSITORY_TIMESTAMP_SEPARATOR + originalTimestamp;
	}

	/**
	 * Returns the key for getting the origin timestamp by corrected timestamp and branch.
	 */
	private static String makeCorrectedToOriginKey(long correctedTimestamp, String branchName) {
		// No repository in this key, so a corrected timestamp is unique per branch across all
		// repositories.
		return CORRECTED_TO_ORIGIN_PREFIX + branchName + ORIGIN_REPOSITORY_TIMESTAMP_SEPARATOR + correctedTimestamp;
	}
}
