package com.melnevo.index.issues.redmine;

import com.melnevo.index.issues.BugTrackerException;
import com.taskadapter.redmineapi.bean.Issue;

/**
 * Standard Redmine issue attributes that are stored as (custom) fields of the Melnevo issue, with the name of
 * their id attribute in the issue journal.
 */
public enum ERedmineDefaultField {

	/** The tracker (issue type). */
	TRACKER("Tracker", "tracker_id") {
		/** {@inheritDoc} */
		@Override
		public String accessValue(Issue issue) {
			// A missing tracker yields null, which accessValue allows.
			return issue.getTracker() == null ? null : issue.getTracker().getName();
		}

		/** {@inheritDoc} */
		@Override
		public String resolveJournalValue(Integer id, CachingRedmineManager manager) throws BugTrackerException {
			// The id is unboxed for the manager call, so a null id throws a NullPointerException
			// here and in the other constants.
			return manager.getTrackerName(id);
		}
	},

	/** The priority. */
	PRIORITY("Priority", "priority_id") {
		/** {@inheritDoc} */
		@Override
		public String accessValue(Issue issue) {
			// The priority text is taken directly from the issue, not resolved through the
			// manager.
			return issue.getPriorityText();
		}

		/** {@inheritDoc} */
		@Override
		public String resolveJournalValue(Integer id, CachingRedmineManager manager) throws BugTrackerException {
			return manager.getPriorityName(id);
		}
	},

	/** The category. */
	CATEGORY("Category", "category_id") {
		/** {@inheritDoc} */
		@Override
		public String accessValue(Issue issue) {
			return issue.getCategory() == null ? null : issue.getCategory().getName();
		}

		/** {@inheritDoc} */
		@Override
		public String resolveJournalValue(Integer id, CachingRedmineManager manager) throws BugTrackerException {
			return manager.getCategoryName(id);
		}
	},

	/** The target version. */
	TARGET_VERSION("Target version", "fixed_version_id") {
		/** {@inheritDoc} */
		@Override
		public String accessValue(Issue issue) {
			return issue.getTargetVersion() == null ? null : issue.getTargetVersion().getName();
		}

		/** {@inheritDoc} */
		@Override
		public String resolveJournalValue(Integer id, CachingRedmineManager manager) throws BugTrackerException {
			return manager.getVersionName(id);
		}
	};

	/** The field name in the Melnevo issue. */
	private final String name;

	/** The name of the attribute in journal details. */
	private final String journalName;

	/** Constructor. */
	ERedmineDefaultField(String name, String journalName) {
		// name is the field name in the Melnevo issue; journalName is the Redmine journal
		// attribute, e.g. "fixed_version_id" for TARGET_VERSION.
		this.name = name;
		this.journalName = journalName;
	}

	/** Returns the field name in the Melnevo issue. */
	public String getName() {
		return name;
	}

	/** Returns the current value of the field of the issue (may be null). */
	public abstract String accessValue(Issue issue);

	/** Resolves an id found in a journal detail of this field to the displayed value. */
	public abstract String resolveJournalValue(Integer id, CachingRedmineManager manager) throws BugTrackerException;

	/** Returns the field with the given journal attribute name, or null. */
	public static ERedmineDefaultField getByJournalName(String journalName) {
		// Any attribute name not listed here, including null, yields null.
		for (ERedmineDefaultField field : values()) {
			if (field.journalName.equals(journalName)) {
				return field;
			}
		}
		return null;
	}
}
