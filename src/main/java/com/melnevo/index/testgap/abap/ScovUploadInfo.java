package com.melnevo.index.testgap.abap;

import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains an uploaded set of results collected by SCOV on ABAP and information about
 * the submission.
 */
public class ScovUploadInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Keys are the string form of each feature, so two features with equal strings keep only one
	 * count.
	 */
	private final HashMap<String, Long> featureCounts = new HashMap<>();

	private final String username;

	private final String message;

	private final String partition;

	/** Constructor */
	public ScovUploadInfo(Map<ScovIdFeature, Long> featureCounts, String username, String message, String partition) {
		featureCounts.forEach((feature, count) -> this.featureCounts.put(feature.toString(), count));
		this.username = username;
		this.message = message;
		this.partition = partition;
	}

	/** Returns all features reported to SCOV */
	public List<String> getFeatures() {
		// A new list in hash-map order, not upload order. Callers pair it by index with lists
		// derived from this same list.
		return new ArrayList<>(featureCounts.keySet());
	}

	/** Returns how often each feature reported to SCOV has been executed */
	public Map<String, Long> getCounts() {
		// This is the internal map itself, not a copy.
		return featureCounts;
	}

	/** Returns the username with which this upload was submitted */
	public String getUsername() {
		return username;
	}

	/** Returns a message associated with the coverage */
	public String getMessage() {
		return message;
	}

	/** Returns the partition of this upload */
	public String getPartition() {
		return partition;
	}
}
