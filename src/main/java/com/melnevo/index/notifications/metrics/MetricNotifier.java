/*
 * Emails each user one message that lists every metric rule of theirs whose threshold is violated
 * for the current project. initialize creates the mail helper and opens the global rule index.
 * processRules skips rules for other projects, evaluates the rest and collects the violated ones
 * with their violation info. A rule that throws InvalidNotificationRuleException is logged and
 * skipped, so it does not stop the user's other rules, while StorageException still propagates.
 */
package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.notifications.UserNotifierBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Sends out notifications based on Metric thresholds.
 */
public class MetricNotifier extends UserNotifierBase<MetricNotificationRules> {

	/** A collection of user defined notification rules. */
	protected MetricNotificationRuleIndex metricNotificationRuleIndex;
	/** Helper class for building the notification message. */
	protected MetricNotificationMailHelper metricNotificationMailHelper;

	/** Constructor. */
	public MetricNotifier(NotificationContext notificationContext) {
		super(notificationContext);
	}

	@Override
	protected void initialize() throws StorageException {
		metricNotificationMailHelper = new MetricNotificationMailHelper(notificationContext);
		metricNotificationRuleIndex = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(MetricNotificationRuleIndex.class, null);
	}

	@Override
	protected void processRules(User user, MetricNotificationRules notificationRules)
			throws StorageException {
		List<MetricNotificationRuleToViolationInfo> matchedRulesToInfo = new ArrayList<>();

		for (MetricNotificationRule metricNotificationRule : notificationRules.getRules()) {
			// Rules for other projects are skipped before any metric data is read.
			if (!matchesProject(metricNotificationRule)) {
				continue;
			}
			addInfoOfValidRule(matchedRulesToInfo, metricNotificationRule);
		}

		// No mail is sent when none of the user's rules is violated.
		if (!matchedRulesToInfo.isEmpty()) {
			sendEmail(user, metricNotificationMailHelper.buildSubject(),
					metricNotificationMailHelper.buildContent(matchedRulesToInfo));
		}
	}

	private void addInfoOfValidRule(List<MetricNotificationRuleToViolationInfo> matchedRulesToInfo,
			MetricNotificationRule metricNotificationRule) throws StorageException {
		try {
			// matches reads the metric schema for the rule's path. It throws
			// InvalidNotificationRuleException when the metric is absent there, when its value
			// type is neither numeric nor assessment, or when an assessment threshold has fewer
			// than two comma-separated parts.
			NotificationThresholdViolationInfo info = metricNotificationRule.matches(notificationContext);
			if (info.isViolated()) {
				matchedRulesToInfo.add(new MetricNotificationRuleToViolationInfo(metricNotificationRule, info));
			}
		} catch (InvalidNotificationRuleException e) {
			// The invalid rule is logged and left out of the mail, and the loop goes on with the
			// next rule.
			notificationContext.getLogger().error("Encountered invalid notification rule.", e);
		}
	}

	private boolean matchesProject(MetricNotificationRule metricNotificationRule) {
		// The rule's project name may equal either the project name or the alias; for example, a
		// rule for "p" matches a context named "Project P" with alias "p".
		return metricNotificationRule.getProjectName().equals(notificationContext.getProjectName())
				|| metricNotificationRule.getProjectName().equals(notificationContext.getProjectAlias());
	}

	@Override
	protected PairList<String, MetricNotificationRules> getAllNotificationEntries() throws StorageException {
		return metricNotificationRuleIndex.getAllEntries();
	}

}
