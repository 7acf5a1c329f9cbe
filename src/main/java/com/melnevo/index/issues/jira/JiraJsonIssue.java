/*
 * Holds one Jira issue as read from JSON, with nested types that mirror the issue's fields and its
 * changelog, and turns it into a MelnevoIssue through toIssue. toIssue appends type, priority, fix
 * versions and components to the caller's custom field lists as name/value pairs at matching
 * positions. It then builds the issue, using empty-string or zero defaults for anything missing.
 * The changelog types keep each history entry's timestamp and, for each changed item, the value it
 * had before the change.
 */
package com.melnevo.index.issues.jira;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Represents a parsed JSON Issue fetched from JIRA. */
class JiraJsonIssue implements Serializable {
	/** serial id */
	public static final long serialVersionUID = 1;

	/**
	 * Issue key such as PROJ-123; it becomes the MelnevoIssue id.
	 */
	public String key;

	public Fields fields;

	/**
	 * toIssue does not read the changelog; only key and fields feed the converted issue.
	 */
	public ChangeLog changelog;

	/** Fields */
	public static class Fields {
		public String summary;

		public User assignee;

		public User reporter;

		public String description;

		public Date created;

		public Date updated;

		public IssueType issuetype;

		public Priority priority;

		public Status status;

		/**
		 * Only the presence of a resolution matters here: toIssue turns a non-null value into the
		 * closed flag.
		 */
		public FieldWithName resolution;

		public List<FixVersion> fixVersions;

		public List<Component> components;
	}

	public static class FieldWithName {
		public String name;
	}

	public static class Priority extends FieldWithName {
		/**
		 * Used as the custom field label that toIssue records next to the priority name.
		 */
		public static final String FIELD_NAME = "Priority";

		public String id;
	}

	public static class FixVersion extends FieldWithName {
		public static final String FIELD_NAME = "Fix Version";
	}

	public static class Component extends FieldWithName {
		public static final String FIELD_NAME = "Component";
	}

	public static class IssueType extends FieldWithName {
		public static final String FIELD_NAME = "Type";

		public String description;

		public String id;
	}

	public static class User extends FieldWithName {
		/**
		 * toIssue reads only a user's inherited name, never displayName or active.
		 */
		public String displayName;

		public boolean active;
	}

	public static class Status extends FieldWithName {
		public String description;
	}

	/** Changelog of an issue. */
	public static class ChangeLog {
		/** List of all change histories. */
		public HistoryEntry[] histories;
	}

	/** One changelog entry. */
	public static class HistoryEntry {
		public Date created;

		public HistoryChangeItem[] items;

		@Override
		public String toString() {
			return "HistoryEntry [created=" + created + ", items=" + Arrays.toString(items) + "]";
		}
	}

	/** One change item in a history entry. */
	public static class HistoryChangeItem {
		public String field;

		/**
		 * Field type, e.g. "jira" or "custom".
		 */
		public String fieldtype;

		/** Field value before the change. */
		public String fromString;

		@Override
		public String toString() {
			return "HistoryChangeItem [field=" + field + ", fieldtype=" + fieldtype + ", fromString=" + fromString
					+ "]";
		}
	}

	/**
	 * Converts a parsed {@link JiraJsonIssue} into a {@link MelnevoIssue}.
	 */
	public MelnevoIssue toIssue(String url, ArrayList<String> customFieldNames, ArrayList<String> customFieldValues) {
		Fields jiraIssueFields = fields;
		// A missing fields object is replaced by an empty one, so every value below falls back to
		// its default instead of failing on null.
		if (jiraIssueFields == null) {
			jiraIssueFields = new Fields();
		}

		if (jiraIssueFields.issuetype != null) {
			// Names and values are appended in step, so position i of both lists forms one pair;
			// e.g. type Bug and priority High add Type/Bug and then Priority/High after whatever
			// the caller already put in.
			customFieldNames.add(IssueType.FIELD_NAME);
			customFieldValues.add(jiraIssueFields.issuetype.name);
		}

		if (jiraIssueFields.priority != null) {
			customFieldNames.add(Priority.FIELD_NAME);
			customFieldValues.add(jiraIssueFields.priority.name);
		}

		if (jiraIssueFields.fixVersions != null && !jiraIssueFields.fixVersions.isEmpty()) {
			customFieldNames.add(FixVersion.FIELD_NAME);
			// Fix version names are joined with commas, e.g. 1.0 and 2.0 become "1.0,2.0"; an
			// empty or null list adds no entry at all.
			customFieldValues.add(StringUtils.concat(
					CollectionUtils.map(jiraIssueFields.fixVersions, fixVersion -> fixVersion.name),
					","));
		}

		if (jiraIssueFields.components != null && !jiraIssueFields.components.isEmpty()) {
			customFieldNames.add(Component.FIELD_NAME);
			customFieldValues.add(StringUtils.concat(
					CollectionUtils.map(jiraIssueFields.components, component -> component.name), ","));
		}

		// Dates become epoch milliseconds, or 0 when absent, and absent strings become "".
		return new MelnevoIssue(key,
				Optional.ofNullable(jiraIssueFields.summary).orElse(""),
				Optional.ofNullable(jiraIssueFields.assignee).map(field -> field.name).orElse(""),
				Optional.ofNullable(jiraIssueFields.reporter).map(field -> field.name).orElse(""),
				Optional.ofNullable(jiraIssueFields.description).orElse(""),
				Optional.ofNullable(jiraIssueFields.created).map(date -> date.getTime()).orElse(0l),
				Optional.ofNullable(jiraIssueFields.updated).map(date -> date.getTime()).orElse(0l),
				Optional.ofNullable(jiraIssueFields.status).map(field -> field.name).orElse(""),
				jiraIssueFields.resolution != null, url, customFieldNames, customFieldValues);
	}
}
