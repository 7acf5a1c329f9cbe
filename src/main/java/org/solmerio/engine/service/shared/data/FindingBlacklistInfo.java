package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

/** Information on why and by whom a finding was blacklisted. */
public class FindingBlacklistInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The id of the blacklisted finding. */
	private String findingId;

	/** The user who blacklisted the finding. */
	private String user;

	/** The rationale given for blacklisting. */
	private String rationale;

	/** The time of blacklisting. */
	private long timestamp;

	/** Returns the id of the blacklisted finding. */
	public String getFindingId() {
		// No constructor or setter here assigns the fields, so unset strings read as null and the
		// timestamp as 0.
		return findingId;
	}

	/** Returns the user who blacklisted the finding. */
	public String getUser() {
		return user;
	}

	/** Returns the rationale. */
	public String getRationale() {
		return rationale;
	}

	/** Returns the time of blacklisting. */
	public long getTimestamp() {
		return timestamp;
	}
}
