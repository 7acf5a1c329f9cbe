package com.melnevo.index.external.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index tracks currently active (= in progress) external analysis import sessions.
 */
@AIndex(name = ExternalAnalysisImportSessionIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class ExternalAnalysisImportSessionIndex extends SessionBasedIndexBase implements IProjectIndex {

	public static final String INDEX_NAME = "external-analysis-session";

	private static final String ALL_SESSIONS_KEY = "##all-sessions##";

	/** Constructor */
	public ExternalAnalysisImportSessionIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the ID of the session active for an external analysis upload with the given commit.
	 *
	 * @return The session ID or <code>null</code> if there was no session with this commit.
	 */
	public String getSessionIdByCommit(CommitDescriptor commit) throws StorageException {
		return StringUtils.bytesToString(this.store.get(commitKey(commit)));
	}

	/**
	 * Sets an artificial commit internally and creates a new session info for an uploaded body of findings with the
	 * given commit, username & message. This method internally creates a new session ID (can be retrieved from the
	 * returned {@link ExternalAnalysisSessionInfo} object). This method must be called exactly once before calling any
	 * other method of this index with the artificial commit or the session ID.
	 */
	public ExternalAnalysisSessionInfo createSessionInfoForCommit(CommitDescriptor commit, String username,
			String message, String partition, boolean subsequentUploadCommit) throws StorageException {
		// One class-wide lock guards every compound read-modify-write in this index, across all
		// instances and projects.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Must run before the commit key is written so the session is stored under the
			// adjusted commit.
			commit = adjustCommitIfNeeded(commit, subsequentUploadCommit);

			String sessionId = generateSessionId();
			// ensure no collisions (should be impossible...)
			while (store.getWithString(sessionId) != null) {
				sessionId = generateSessionId();
			}

			// Written before the session info so that a lookup by commit can find the session ID.
			this.store.put(commitKey(commit), StringUtils.stringToBytes(sessionId));

			ExternalAnalysisSessionInfo sessionInfo = new ExternalAnalysisSessionInfo(sessionId, commit, username,
					message, partition);
			setSessionInfo(sessionId, sessionInfo);
			return sessionInfo;
		}
	}

	private static String generateSessionId() {
		// The leading letter keeps session keys apart from the fixed all-sessions key and from
		// commit keys.
		return "S" + UUID.randomUUID().toString();
	}

	/** Returns the session info corresponding to the given session ID. */
	public ExternalAnalysisSessionInfo getSessionInfo(String sessionId) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(sessionId));
	}

	/** Set the session info for the given session ID. */
	public void setSessionInfo(String sessionId, ExternalAnalysisSessionInfo sessionInfo) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.putWithString(sessionId, StorageUtils.serialize(sessionInfo));

			// Copied into a set so that adding an ID that is already listed does not duplicate it.
			Set<String> newSessionIds = new HashSet<>(getAllSessionIds());
			newSessionIds.add(sessionId);
			setSessionIds(newSessionIds);
		}
	}

	/** Deletes all data related to a session, but not the real commit. */
	public void deleteSession(String sessionId) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			List<byte[]> keys = new ArrayList<>();
			KeyCollectingCallback callback = new KeyCollectingCallback(keys);
			// Prefix scan by the bare session ID removes the session info and all its import infos
			// stored under "ID/path". Another ID that begins with this one would match as well.
			store.scanKeys(StringUtils.stringToBytes(sessionId), callback);
			store.remove(keys);

			// The ID list is rewritten after the data is removed; removing an unknown ID leaves
			// the list unchanged.
			Set<String> newSessionIds = new HashSet<>(getAllSessionIds());
			newSessionIds.remove(sessionId);
			setSessionIds(newSessionIds);
		}
	}

	/** Update the list of all session IDs. */
	private void setSessionIds(Collection<String> sessionIds) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.putWithString(ALL_SESSIONS_KEY, StorageUtils.serialize(new ArrayList<>(sessionIds)));
		}
	}

	/**
	 * Removes the session mapping of the given commit from this index. May be called multiple times.
	 */
	public void deleteCommit(CommitDescriptor commit) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Removing an absent key is harmless, which is why repeated calls are allowed.
			this.store.remove(commitKey(commit));
		}
	}

	/**
	 * Insert an import info keyed to the given session ID and uniform path. If an info with the given uniform path
	 * already exists for the session ID, it will be overwritten.
	 */
	public void insertImportInfos(String sessionId, ExternalAnalysisImportInfos infos) throws StorageException {
		// Keys are built outside the lock, and only the batch write is synchronized.
		PairList<String, byte[]> keysValues = new PairList<>();
		for (ExternalAnalysisImportInfo info : infos.getInfos()) {
			keysValues.add(makeInfoKey(sessionId, info.getUniformPath()),
					StorageUtils.serialize(info));
		}

		synchronized (ExternalAnalysisImportSessionIndex.class) {
			this.store.putWithStrings(keysValues);
		}
	}

	private static String makeInfoKey(String sessionId, String uniformPath) {
		// For example, session "Sabc" and path "src/A.java" give the key "Sabc/src/A.java".
		return sessionId + "/" + uniformPath;
	}

	/** Returns a list of all uniform paths for a given session. */
	public List<String> getUniformPathsInSession(String sessionId) throws StorageException {
		// The trailing slash keeps a session's scan from matching IDs that only share its
		// beginning.
		String prefix = sessionId + "/";

		List<byte[]> keys = new ArrayList<>();
		KeyCollectingCallback callback = new KeyCollectingCallback(keys);
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.scanKeys(StringUtils.stringToBytes(prefix), callback);
		}

		List<String> uniformPaths = new ArrayList<>();
		for (byte[] key : keys) {
			uniformPaths.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix));
		}

		return uniformPaths;
	}

	/** Returns a list of import infos from a given session for the given uniform paths */
	public List<ExternalAnalysisImportInfo> getImportInfos(String sessionId, List<String> uniformPaths)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			keys.add(makeInfoKey(sessionId, uniformPath));
		}

		List<ExternalAnalysisImportInfo> infos = new ArrayList<>();
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Results are expected in the order of the requested paths.
			for (byte[] value : store.getWithStrings(keys)) {
				infos.add(StorageUtils.deserialize(value));
			}
		}

		return infos;
	}

	/** Returns a list of all commits which this index currently has data for. */
	public List<CommitDescriptor> getAllCommits() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Only commit keys are passed to commitFromKey; session, info and list keys are skipped.
			List<byte[]> commitKeys = CollectionUtils.filter(StorageUtils.listKeys(store),
					key -> ByteArrayUtils.isPrefix(COMMIT_KEY_PREFIX, key));
			return CollectionUtils.map(commitKeys, SessionBasedIndexBase::commitFromKey);
		}
	}

	/** Returns a list of all sessions which this index currently has data for. */
	public List<String> getAllSessionIds() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// An empty list is returned when no session has been recorded yet.
			return CollectionUtils.emptyIfNull(StorageUtils.deserializeStringList(store.getWithString(ALL_SESSIONS_KEY)));
		}
	}

}
