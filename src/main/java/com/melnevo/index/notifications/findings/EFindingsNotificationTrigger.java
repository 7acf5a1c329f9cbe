package com.melnevo.index.notifications.findings;

import com.melnevo.index.tracking.FindingChurnList;

import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;

/** The changes of findings by a commit that can trigger a findings notification. */
public enum EFindingsNotificationTrigger {

	/** New findings were introduced. */
	ADDED_FINDINGS {
		/** {@inheritDoc} */
		@Override
		public Set<TrackedFinding> getFindings(FindingChurnList churnList) {
			// Declaration order here is the order of the sections in the findings mail, because
			// the mail helper iterates values().
			return churnList.getAddedFindings();
		}
	},

	/** Existing findings are located in changed code. */
	FINDINGS_IN_CHANGED_CODE {
		/** {@inheritDoc} */
		@Override
		public Set<TrackedFinding> getFindings(FindingChurnList churnList) {
			return churnList.getFindingsInChangedCode();
		}
	},

	/** Findings were removed. */
	REMOVED_FINDINGS {
		/** {@inheritDoc} */
		@Override
		public Set<TrackedFinding> getFindings(FindingChurnList churnList) {
			// Removals alone also activate this trigger, so a rule that selects it fires when
			// findings disappear.
			return churnList.getRemovedFindings();
		}
	};

	/** Returns the findings of the churn list that belong to this trigger. */
	public abstract Set<TrackedFinding> getFindings(FindingChurnList churnList);
}
