package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

/** A violated metric notification rule together with the details of the violation. */
public class MetricNotificationRuleToViolationInfo {

	/** The rule. */
	private final MetricNotificationRule rule;

	/** The violation details. */
	private final NotificationThresholdViolationInfo info;

	/** Constructor. */
	public MetricNotificationRuleToViolationInfo(MetricNotificationRule rule, NotificationThresholdViolationInfo info) {
		// MetricNotifier builds this only for infos whose result is VIOLATED.
		this.rule = rule;
		this.info = info;
	}

	/** Returns the rule. */
	public MetricNotificationRule getRule() {
		return rule;
	}

	/** Returns the violation details. */
	public NotificationThresholdViolationInfo getInfo() {
		return info;
	}
}
