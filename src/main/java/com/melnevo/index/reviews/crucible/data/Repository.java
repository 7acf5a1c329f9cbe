package com.melnevo.index.reviews.crucible.data;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/** A repository known to Crucible, mapped from JSON. */
public class Repository implements Serializable {

	/** SolmeRio serialization ID */
	private static final long serialVersionUID = 1L;

	/** The name of the repository in Crucible. */
	private String name;

	/** The location (URL) of the repository. */
	@SerializedName(value = "url", alternate = { "location" })
	private String url;

	/** Returns the name of the repository in Crucible. */
	public String getName() {
		return name;
	}

	/** Returns the location URL of the repository. */
	public String getLocationUrl() {
		// Read from "url" in the JSON, or from "location" as the alternate name.
		return url;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name + " (" + url + ")";
	}
}
