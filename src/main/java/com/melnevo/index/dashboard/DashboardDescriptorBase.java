package com.melnevo.index.dashboard;

import java.io.Serializable;

/** Common data of dashboards and dashboard templates. */
public abstract class DashboardDescriptorBase implements Serializable {

	/** Version for (de)serialization. */
	private static final long serialVersionUID = 1L;

	/** The name (without owner). */
	public String name;

	/** The user name of the owner. */
	public String owner;

	/** The content (widgets and their settings) as JSON. */
	public String descriptorJSON;

	/** Returns the name qualified by the owner ("owner/name"), which is the key in the index. */
	public String getQualifiedName() {
		// Owner "u" and name "board" give "u/board". A null owner or name appears as the text
		// "null".
		return owner + "/" + name;
	}
}
