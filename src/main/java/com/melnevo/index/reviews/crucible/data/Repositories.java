package com.melnevo.index.reviews.crucible.data;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/** List of the repositories known to Crucible, mapped from JSON. */
public class Repositories {

	/** The repositories. */
	@SerializedName(value = "repoData", alternate = { "repository" })
	private List<Repository> repository;

	/** Returns the repositories (never null). */
	public List<Repository> getRepository() {
		// Filled from "repoData" or "repository" in the JSON. If neither is present, the field
		// stays null.
		if (repository == null) {
			return new ArrayList<>();
		}
		return repository;
	}
}
