package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the ids of the issues a method was changed for to the timestamp of the latest commit that changed the method
 * for the issue.
 */
public class MethodIssueMapping implements Serializable {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** The latest commit timestamp per issue id. */
	private final HashMap<String, Long> timestampsByIssueId;

	/** Creates an empty mapping. */
	public MethodIssueMapping() {
		timestampsByIssueId = new HashMap<>();
	}

	/** Copy constructor. */
	public MethodIssueMapping(MethodIssueMapping other) {
		// String keys and Long values are immutable, so the copied map makes this mapping
		// independent of the other one.
		timestampsByIssueId = new HashMap<>(other.timestampsByIssueId);
	}

	/** Records the commit timestamp for each of the issue ids, replacing older timestamps. */
	public void setCommitTimestampForIssueIds(Collection<String> issueIds, long timestamp) {
		for (String issueId : issueIds) {
			// A plain put always overwrites, even a later timestamp: 200 stored and 150 set leaves
			// 150. mergeWith keeps the maximum instead.
			timestampsByIssueId.put(issueId, timestamp);
		}
	}

	/** Adds the entries of the other mapping, keeping the latest timestamp per issue. */
	public void mergeWith(MethodIssueMapping other) {
		for (Map.Entry<String, Long> entry : other.timestampsByIssueId.entrySet()) {
			// Issues missing here are added as they are. For a shared issue, 100 and 250 give 250.
			timestampsByIssueId.merge(entry.getKey(), entry.getValue(), Math::max);
		}
	}

	/** Returns whether the mapping contains one of the given issue ids. */
	public boolean containsAnyIssueOf(Collection<String> issueIds) {
		for (String issueId : issueIds) {
			if (timestampsByIssueId.containsKey(issueId)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the latest commit timestamp for the issue, or null if the method was not changed for it. */
	public Long getTimestampForIssueId(String issueId) {
		// Null, not 0, signals an absent issue.
		return timestampsByIssueId.get(issueId);
	}
}
