/*
 * Holds the uploader name, upload message, target partition and file delta attached to one
 * external-upload commit; the commit itself is kept by the base class. Every public constructor
 * funnels into the private one, so an instance is built either from an import session's info or by
 * copying an existing instance with a new delta, and all fields are final.
 */
package com.melnevo.index.external;

import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import java.io.Serializable;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/** Additional commit information on external uploads. */
public class ExternalAnalysisCommitInfo extends CommitAssociatedObjectBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Name of user uploading. */
	private final String username;

	/** Message of the upload. */
	private final String message;

	/** Name of uploaded analysis entity */
	private final String partition;

	/** The file delta of this commit. */
	private final KeyDelta fileDelta;

	/** Constructor. */
	private ExternalAnalysisCommitInfo(CommitDescriptor commit, String username, String message, String partition,
			KeyDelta fileDelta) {
		// The commit is stored by the base class and read back through getCommit(), which the copy
		// constructor relies on.
		super(commit);

		this.username = username;
		this.message = message;
		this.partition = partition;
		this.fileDelta = fileDelta;
	}

	/** Copies the given commit info, replacing its file delta. */
	public ExternalAnalysisCommitInfo(ExternalAnalysisCommitInfo other, KeyDelta fileDelta) {
		// Takes the commit and the three upload fields of the other instance unchanged and swaps
		// only the delta, so the other instance itself is left as it was.
		this(other.getCommit(), other.username, other.message, other.partition, fileDelta);
	}

	/** Constructor. */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, ExternalAnalysisSessionInfo session,
			KeyDelta fileDelta) {
		// The commit is passed separately rather than taken from the session, so the caller
		// decides which commit the session's username, message and partition are attached to.
		this(commit, session.getUsername(), session.getMessage(), session.getPartition(), fileDelta);
	}

	public String getUsername() {
		return username;
	}

	public String getMessage() {
		return message;
	}

	public String getPartition() {
		return partition;
	}

	public KeyDelta getFileDelta() {
		return fileDelta;
	}

	@Override
	public String toString() {
		return "ExternalAnalysisCommitInfo [username=" + username + ", message=" + message + ", partition=" + partition
				+ ", fileDelta=" + fileDelta + "]";
	}

}
