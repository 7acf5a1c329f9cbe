package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Data holder for meta information about external analysis sessions */
public class ExternalAnalysisSessionInfo implements Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * The session ID. Generated when creating a new session and allows to look up various pieces of related data.
	 * See {@link ExternalAnalysisImportSessionIndex#createSessionInfoForCommit}.
	 */
	private final String sessionId;

	/** The artificial commit associated with this session */
	private final CommitDescriptor commit;

	/** The username passed to createSessionInfoForCommit */
	private final String username;

	/** The message passed to createSessionInfoForCommit */
	private final String message;

	/** The dedicated partition to which the data needs to be imported to */
	private final String partition;

	/** Whether the session can still be used to upload data or not */
	private boolean open = true;

	/**
	 * Construct a new session info.
	 *
	 * @param partition
	 *            The dedicated partition to which the data needs to be imported to
	 */
	public ExternalAnalysisSessionInfo(String sessionId, CommitDescriptor commit, String username, String message,
			String partition) throws StorageException {
		this.sessionId = sessionId;
		this.commit = commit;
		this.username = username;
		this.message = message;
		// Validated before assignment, so an invalid name stops construction with StorageException
		// and no info object results.
		ExternalAnalysisPartitionIndex.validatePartitionName(partition);
		this.partition = partition;
	}

	/** {@see #sessionId} */
	public String getSessionId() {
		return sessionId;
	}

	/** {@see #commit} */
	public CommitDescriptor getArtificialCommit() {
		return commit;
	}

	/** {@see #username} */
	public String getUsername() {
		return username;
	}

	/** {@see #message} */
	public String getMessage() {
		return message;
	}

	/** {@see #partition} */
	public String getPartition() {
		return partition;
	}

	/** Returns whether the session can still be used to upload data. */
	public boolean isOpen() {
		return open;
	}

	/** Set that the session is no longer open for uploads. */
	public void setCommitted() {
		// Closing cannot be undone, since nothing sets the flag back to true. The change is stored
		// only once the info is written again through setSessionInfo.
		open = false;
	}

	/**
	 * Lists every field except the open flag.
	 */
	@Override
	public String toString() {
		return "ExternalAnalysisSessionInfo [sessionId=" + sessionId + ", commit=" + commit + ", username=" + username
				+ ", message=" + message + ", partition=" + partition + "]";
	}

}
