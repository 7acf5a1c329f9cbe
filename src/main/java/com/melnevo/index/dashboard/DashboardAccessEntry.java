package com.melnevo.index.dashboard;

import java.io.Serializable;

/** Grants an access right on a dashboard to a user or group. */
public class DashboardAccessEntry implements Serializable {

	/** Version for (de)serialization. */
	private static final long serialVersionUID = 1L;

	/** The user name or group id. */
	public String userOrGroup;

	/** The granted right. */
	public EDashboardAccessRight accessRight;
}
