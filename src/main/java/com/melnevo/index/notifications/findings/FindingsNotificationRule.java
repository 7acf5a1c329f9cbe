package com.melnevo.index.notifications.findings;

import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.tracking.FindingChurnList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A rule of a user to be notified about finding changes: in a project, optionally only for commits of certain
 * users and for findings below a path, for the selected kinds of changes.
 */
public class FindingsNotificationRule implements INotificationRule, Serializable {

	/** Serialization Version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the rule. */
	private String ruleName;

	/** The project (name or alias). */
	private String projectName;

	/** The committers whose commits are of interest; empty for all. */
	private ArrayList<String> committers;

	/** The path prefix of the findings of interest; empty for all. */
	private String uniformPath;

	/** The kinds of changes of interest. */
	private ArrayList<EFindingsNotificationTrigger> triggers;

	/** {@inheritDoc} */
	@Override
	public String getRuleName() {
		return ruleName;
	}

	/**
	 * Returns whether the rule applies to the commit: the project and committer match and, for one of the triggers of
	 * the rule that was activated by the commit, a finding below the path of the rule changed.
	 */
	public boolean matches(NotificationContext notificationContext, String commitUserName,
			EnumSet<EFindingsNotificationTrigger> activatedTriggers, FindingChurnList findingChurnList) {
		// A rule without a project never matches. The project may be given as the name or as the
		// alias.
		if (projectName == null || !(projectName.equals(notificationContext.getProjectName())
				|| projectName.equals(notificationContext.getProjectAlias()))) {
			return false;
		}
		// A null or empty committer list accepts any committer.
		if (committers != null && !committers.isEmpty() && !committers.contains(commitUserName)) {
			return false;
		}
		// Null triggers or a missing churn list never match.
		if (triggers == null || findingChurnList == null) {
			return false;
		}
		for (EFindingsNotificationTrigger trigger : triggers) {
			// A trigger counts only if the rule selects it, the commit activated it, and one of
			// its findings lies below the path.
			if (activatedTriggers.contains(trigger) && containsFindingBelowPath(trigger.getFindings(findingChurnList))) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether one of the findings is located below the path of the rule. */
	private boolean containsFindingBelowPath(Iterable<TrackedFinding> findings) {
		// A null path becomes the empty prefix and matches every finding. This is a plain string
		// prefix, so "src/a" also matches "src/ab/x".
		String prefix = StringUtils.emptyIfNull(uniformPath);
		for (TrackedFinding finding : findings) {
			if (finding.getLocation().getUniformPath().startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
