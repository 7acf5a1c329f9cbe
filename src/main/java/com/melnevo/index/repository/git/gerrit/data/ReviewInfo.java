package com.melnevo.index.repository.git.gerrit.data;

import java.util.Map;

/**
 * POJO class for parsing the gerrit response to posting a review
 */
public class ReviewInfo {

	/** The labels that were applied (key = label, value = vote). */
	public Map<String, String> labels;
}
