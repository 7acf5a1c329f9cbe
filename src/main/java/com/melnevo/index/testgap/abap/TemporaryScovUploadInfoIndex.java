package com.melnevo.index.testgap.abap;

import com.melnevo.index.external.input.SessionBasedIndexBase;

import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Temporarily stores {@link ScovUploadInfo}s so they can be used to update the test
 * gap data of a specified commit at a later point in time. It ensures that line
 * coverage is persisted in the right order by throwing an exception if coverage for
 * a commit older than the current one is attempted to upload.
 */
@AIndex(name = TemporaryScovUploadInfoIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class TemporaryScovUploadInfoIndex extends SessionBasedIndexBase implements IProjectIndex {
	/** Index name */
	public static final String INDEX_NAME = "scov-upload-infos";

	/** Error message if a user tries to upload line coverage in the wrong order */
	public static final String OLDER_UPLOAD_ERROR_MESSAGE = "Cannot process ABAP usage counts for commit '%s', because a newer upload already exists. "
			+ "Execution counts will still be correct for most methods, because SCOV reports aggregated execution counts unless a method changes. "
			+ "Hence, only changed methods will have false execution counts. To get accurate results, upload coverage reports in the correct order. ";

	/** Key under which the commit key of the last completed upload is stored. */
	private static final byte[] OLDEST_UPLOAD_KEY = { 1 };

	/** Constructor */
	public TemporaryScovUploadInfoIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets the features for a commit. Returns the new commit descriptor of the commit.
	 */
	public CommitDescriptor setFeaturesForCommit(CommitDescriptor commit, Map<ScovIdFeature, Long> featureCounts,
			String username, String message, String partition) throws StorageException {
		// This check runs before the lock. Timestamps at or before the last completed upload are
		// rejected.
		if (isOldCommit(commit)) {
			throw new StorageException(String.format(OLDER_UPLOAD_ERROR_MESSAGE, commit));
		}

		ScovUploadInfo info = new ScovUploadInfo(featureCounts, username, message, partition);
		// One lock shared by all instances keeps the adjustment and the write together. Callers
		// must use the returned commit, which may differ from the argument.
		synchronized (TemporaryScovUploadInfoIndex.class) {
			commit = adjustCommitIfNeeded(commit, true);
			store.put(commitKey(commit), StorageUtils.serialize(info));
		}
		return commit;
	}

	/** Checks if the given commit was uploaded before a newer upload */
	private boolean isOldCommit(CommitDescriptor commit) throws StorageException {
		byte[] oldestKey = store.get(OLDEST_UPLOAD_KEY);
		// The comparison uses <=, so an upload at the same timestamp as the last completed one
		// counts as old.
		return oldestKey != null && commit.getTimestamp() <= commitFromKey(oldestKey).getTimestamp();
	}

	/** Returns the features and message for the given commit */
	public ScovUploadInfo getUploadInfo(CommitDescriptor commit) throws StorageException {
		return (ScovUploadInfo) StorageUtils.deserialize(store.get(commitKey(commit)));
	}

	/**
	 * Marks the given commit as completed and removes the upload info of the previously
	 * completed commit to minimize disk usage.
	 */
	public void setCompleted(CommitDescriptor commit) throws StorageException {
		// Only the previously completed info is removed. This commit's info is kept so the next
		// upload can diff against it.
		byte[] previousKey = store.get(OLDEST_UPLOAD_KEY);
		if (previousKey != null) {
			store.remove(previousKey);
		}

		store.put(OLDEST_UPLOAD_KEY, commitKey(commit));
	}

	/**
	 * Returns the difference between the given commit's counts and the previous commit's
	 * counts. Returns null if a more recent commit has already been uploaded.
	 * <p>
	 * <b>WARNING:</b> This does not take missing commits and gaps in coverage into
	 * account but assumes they were performed directly after one another. A method might
	 * have changed multiple times between uploads, but only the latest change will be
	 * registered. This means that only changed methods might have wrong execution counts,
	 * but get their counts corrected after the next upload of changed code.
	 */
	public Map<String, Long> getCountDeltas(CommitDescriptor commit) throws StorageException {
		if (isOldCommit(commit)) {
			// Null, unlike an empty map, tells callers the upload is out of order.
			return null;
		}

		Map<String, Long> uploadedCounts = getUploadInfo(commit).getCounts();
		Map<String, Long> previousCounts = getPreviousCounts(commit);

		Map<String, Long> deltaCounts = new HashMap<>();

		uploadedCounts.forEach((feature, uploadedCount) -> {
			// A feature not seen before contributes its full count.
			long previousCount = previousCounts.getOrDefault(feature, 0L);
			long delta = uploadedCount;
			// A count lower than before is taken as the delta itself, never a negative value.
			// Previous 10 and uploaded 4 give 4; uploaded 15 gives 5.
			if (uploadedCount >= previousCount) {
				delta = uploadedCount - previousCount;
			}

			deltaCounts.put(feature, delta);
		});
		return deltaCounts;
	}

	/**
	 * Retrieves the previous counts from the most recent upload previous to this commit.
	 * If there was no previous data an empty map is returned as previous counts.
	 */
	private Map<String, Long> getPreviousCounts(CommitDescriptor commit) throws StorageException {
		// Keys from timestamp 0 up to this commit on the same branch; the newest of them supplies
		// the previous counts.
		CommitDescriptor startCommit = new CommitDescriptor(commit.getBranchName(), 0L);
		ArrayList<byte[]> keys = new ArrayList<>();
		store.scanKeys(commitKey(startCommit), commitKey(commit), new KeyCollectingCallback(keys));
		Optional<CommitDescriptor> previousKey = keys.stream().map(SessionBasedIndexBase::commitFromKey)
				.max(Comparator.naturalOrder());
		if (previousKey.isPresent()) {
			return getUploadInfo(previousKey.get()).getCounts();
		}
		// Without an earlier upload, the deltas equal the uploaded counts.
		return CollectionUtils.emptyMap();
	}
}
