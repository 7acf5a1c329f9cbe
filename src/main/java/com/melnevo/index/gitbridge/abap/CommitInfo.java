package com.melnevo.index.gitbridge.abap;

import java.util.Objects;

/**
 * The user and (optionally) the transport request of a modification. Modifications with equal commit infos may
 * be committed together.
 */
public class CommitInfo {

	/** The user name. */
	private final String userName;

	/** The id of the transport request (null if none). */
	private final String transportRequestId;

	/** The text of the transport request (null if none). */
	private final String transportRequestText;

	/** Constructor for modifications without transport. */
	public CommitInfo(String userName) {
		this(userName, null, null);
	}

	/** Constructor for modifications with transport. */
	public CommitInfo(String userName, String transportRequestId, String transportRequestText) {
		this.userName = userName;
		this.transportRequestId = transportRequestId;
		this.transportRequestText = transportRequestText;
	}

	/** Returns the user name. */
	public String getUserName() {
		return userName;
	}

	/** Returns whether the modification belongs to a transport request. */
	public boolean hasTransport() {
		// Only the id decides this. A text without an id still counts as no transport.
		return transportRequestId != null;
	}

	/** Returns the commit message: the transport id and text, or a generic message without transport. */
	public String getCommitMessage() {
		if (!hasTransport()) {
			// A null user name gives "Changes by null".
			return "Changes by " + userName;
		}
		// With a null or empty text the message is just the id. With text "Fix" it is the id
		// followed by ": Fix".
		if (transportRequestText == null || transportRequestText.isEmpty()) {
			return transportRequestId;
		}
		return transportRequestId + ": " + transportRequestText;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommitInfo)) {
			return false;
		}
		CommitInfo other = (CommitInfo) obj;
		// All three fields are compared, so the same user and id with a different text gives
		// distinct commit infos.
		return Objects.equals(userName, other.userName) && Objects.equals(transportRequestId, other.transportRequestId)
				&& Objects.equals(transportRequestText, other.transportRequestText);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hashes the same three fields as equals, so equal infos share a hash key.
		return Objects.hash(userName, transportRequestId, transportRequestText);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getCommitMessage();
	}
}
