// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

import java.util.Calendar;

/**
 * Stand-in for the TFS SDK's DateVersionSpec: the version at a point in time. As a version or the
 * upper end of a range it means the last changeset at or before the time; as the lower end of a
 * range, the first changeset at or after it.
 */
public class DateVersionSpec extends VersionSpec {

	/** The point in time. */
	private final Calendar date;

	/** Creates the spec. */
	public DateVersionSpec(Calendar date) {
		this.date = date;
	}

	/** Returns the point in time. */
	public Calendar getDate() {
		return date;
	}
}
