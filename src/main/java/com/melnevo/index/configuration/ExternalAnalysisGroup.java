package com.melnevo.index.configuration;

import java.util.regex.Pattern;

/**
 * A group of findings of an external analysis tool: findings whose type id matches the mapping
 * regex belong to the group. Read from and written to JSON files.
 */
public class ExternalAnalysisGroup {

	/** The name of the group. */
	private String groupName;

	/** Regular expression matching the type ids of the findings in the group. */
	private String mapping;

	/** Returns the name of the group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the regular expression matching the type ids of the findings in the group. */
	public String getMapping() {
		return mapping;
	}

	/** Returns whether the finding type id belongs to this group, i.e. matches the mapping completely. */
	public boolean contains(String findingTypeId) {
		// A null mapping matches nothing. The regex must cover the whole id, so "abc" does not
		// contain "abc-1", and the pattern is compiled anew on each call.
		return mapping != null && Pattern.matches(mapping, findingTypeId);
	}
}
