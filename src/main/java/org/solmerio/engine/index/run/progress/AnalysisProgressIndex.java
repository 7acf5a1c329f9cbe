package org.solmerio.engine.index.run.progress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A index that persists which progress has been done for each branch.
 */
@AIndex(name = AnalysisProgressIndex.INDEX_NAME)
public class AnalysisProgressIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "analysis-progress";

	/**
	 * Key for the progress entry.
	 */
	private static final String PROGRESS_KEY = "progress";

	/**
	 * Key for the analysis state entry.
	 */
	private static final String ANALYSIS_STATE_KEY = "state";

	/**
	 * Key for the analysis'state etag
	 */
	private static final String ANALYSIS_STATE_ETAG_KEY = "etag";

	/**
	 * Key for the etag seed.
	 */
	private static final String ANALYSIS_STATE_ETAG_SALT_KEY = "etag-seed";

	/** Constructor */
	public AnalysisProgressIndex(IStore store) {
		super(store);
	}

	/** Returns the progress of the branch. */
	public List<RevisionAnalysisProgress> getProgress() throws StorageException {
		// Reads the serialized progress list for this branch's store.
		List<RevisionAnalysisProgress> progress = StorageUtils.deserialize(store.getWithString(PROGRESS_KEY));
		// A missing entry yields an empty list, so callers never get null here.
		return CollectionUtils.emptyIfNull(progress);
	}

	/** Sets the progress of the branch. And updates the etag. */
	public void setProgress(List<RevisionAnalysisProgress> progress, String newestLogEntryRepresentation)
			throws StorageException {
		// Copies into an ArrayList so the stored value is a serializable list, whatever list type
		// the caller passed.
		store.putWithString(PROGRESS_KEY, StorageUtils.serialize(new ArrayList<>(progress)));

		// construct etag
		StringBuilder builder = new StringBuilder(newestLogEntryRepresentation);
		// The etag digests the newest log entry, the salt, and each commit with its work done, in
		// list order. Changing any of them, their order, or the salt gives a new etag.
		builder.append(getETagSalt());
		for (RevisionAnalysisProgress analysisProgress : progress) {
			builder.append(analysisProgress.getCommit().toString()).append(analysisProgress.getWorkDone());
		}
		String etag = Digester.createMD5Digest(builder.toString());
		store.putWithString(ANALYSIS_STATE_ETAG_KEY, StringUtils.stringToBytes(etag));
	}

	/** Returns the etag seed, creating one if none is stored yet. */
	private String getETagSalt() throws StorageException {
		// The salt is created and persisted on first use. Later calls reuse it, so equal progress
		// keeps an equal etag until a rollback renews the salt.
		byte[] salt = store.getWithString(ANALYSIS_STATE_ETAG_SALT_KEY);
		if (salt == null) {
			salt = updateETagSalt();
		}

		return StringUtils.bytesToString(salt);
	}

	/** Updates the etag salt. */
	private byte[] updateETagSalt() throws StorageException {
		byte[] salt = StringUtils.stringToBytes(StringUtils.randomString(20));
		store.putWithString(ANALYSIS_STATE_ETAG_SALT_KEY, salt);

		return salt;
	}

	/**
	 * Returns the current overall branch state. Defaults to
	 * {@link EAnalysisState#INITIAL_ANALYSIS} for an empty branch.
	 */
	public EAnalysisState getAnalysisState() throws StorageException {
		byte[] value = store.getWithString(ANALYSIS_STATE_KEY);
		if (value == null || value.length < 1) {
			// The initial state is when a analysis state has never been set.
			return EAnalysisState.INITIAL_ANALYSIS;
		}
		// The state is stored as one byte holding the enum ordinal. Reordering or inserting
		// EAnalysisState constants changes what stored values mean.
		return EAnalysisState.values()[value[0]];
	}

	/** Returns the etag of the analysis' state. */
	public String getAnalysisStateEtag() throws StorageException {
		byte[] value = store.getWithString(ANALYSIS_STATE_ETAG_KEY);
		return StringUtils.bytesToString(value);
	}

	/** Sets the current analysis state. */
	public void setAnalysisState(EAnalysisState state) throws StorageException {
		// Stores the ordinal as a single byte, matching the read in getAnalysisState.
		store.putWithString(ANALYSIS_STATE_KEY, new byte[] { (byte) state.ordinal() });
	}

	/**
	 * Sets the state to {@link EAnalysisState#INITIAL_ANALYSIS} or
	 * {@link EAnalysisState#HISTORY_ANALYSIS} and renews the etag salt.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// The boxed map values are compared with equals, so the literal must be a Long (0L). An
		// empty map falls through to HISTORY_ANALYSIS.
		if (timestampByBranch.values().contains(0L)) {
			// if any branch has been rolled back to 0, revert the analysis
			// state to initial analysis
			setAnalysisState(EAnalysisState.INITIAL_ANALYSIS);
		} else {
			// if no branch is at timestamp 0, the overall analysis status is
			// history analysis
			setAnalysisState(EAnalysisState.HISTORY_ANALYSIS);
		}
		// Renews the salt so the next setProgress yields a different etag even for identical
		// progress. The etag already stored is not recomputed here.
		updateETagSalt();
	}
}
