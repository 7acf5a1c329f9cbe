package com.melnevo.index.notifications.project;

import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A project-wide rule that notifies the given users and groups when the metric at the given path starts or stops
 * violating a constant threshold.
 */
public class ProjectNotificationRule implements INotificationRule, Serializable {

	/** Serialization Version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the rule. */
	private String ruleName;

	/** The project (name or alias) the rule applies to. */
	private String projectName;

	/** The name of the metric. */
	private String metricName;

	/** The uniform path the metric is read for (empty for the project root). */
	private String uniformPath;

	/** The type of the threshold. */
	private ENotificationThresholdType thresholdType;

	/** The constant threshold (not used by rules with thresholds from a configuration). */
	private Double thresholdValue;

	/** The user names to notify. */
	private ArrayList<String> recipientUsers;

	/** The group names to notify. */
	private ArrayList<String> recipientGroups;

	/** Returns whether the rule applies to the project of the context. */
	protected boolean matchesProject(NotificationContext notificationContext) {
		// Exact, case-sensitive comparison against either the project name or its alias.
		// projectName is non-empty here because matches checks validity first.
		return projectName.equals(notificationContext.getProjectName())
				|| projectName.equals(notificationContext.getProjectAlias());
	}

	/** Checks whether the violation of the threshold changed with the commit of the context. */
	public NotificationThresholdViolationInfo matches(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {
		// Validity is checked before the project test, so an invalid rule throws even for commits
		// of other projects.
		checkValidity();
		if (!matchesProject(notificationContext)) {
			return NotificationThresholdViolationInfo.createNoMatchInfo();
		}
		// thresholdValue is non-null here, because checkThreshold rejects rules without it.
		return createChecker(notificationContext).doesViolateConstantThreshold(thresholdValue, thresholdType);
	}

	/** Creates the checker for the metric of this rule. */
	protected NotificationThresholdViolationChecker createChecker(NotificationContext notificationContext)
			throws StorageException {
		// Each check gets its own new empty set, so no state carries over between rules or
		// commits.
		return new NotificationThresholdViolationChecker(metricName, getPath(), notificationContext, new HashSet<>());
	}

	/** Throws an exception if a mandatory attribute of the rule is missing. */
	public void checkValidity() throws InvalidNotificationRuleException {
		checkNotEmpty(ruleName, "rule name");
		checkNotEmpty(projectName, "project");
		checkNotEmpty(metricName, "metric");
		if (thresholdType == null) {
			throw new InvalidNotificationRuleException(this, "No threshold type given.");
		}
		checkThreshold();
	}

	/** Checks the threshold settings; this rule needs a constant threshold. */
	protected void checkThreshold() throws InvalidNotificationRuleException {
		// The configuration subclass overrides this check, so thresholdValue is required only for
		// constant-threshold rules.
		if (thresholdValue == null) {
			throw new InvalidNotificationRuleException(this, "No threshold value given.");
		}
	}

	/** Throws an exception if the value is empty. */
	protected void checkNotEmpty(String value, String description) throws InvalidNotificationRuleException {
		if (StringUtils.isEmpty(value)) {
			throw new InvalidNotificationRuleException(this, "No " + description + " given.");
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getRuleName() {
		return ruleName;
	}

	/** Returns the name of the metric. */
	public String getMetricName() {
		return metricName;
	}

	/** Returns the uniform path the metric is read for. */
	public String getPath() {
		// A null path is mapped to the empty string, which stands for the project root.
		return StringUtils.emptyIfNull(uniformPath);
	}

	/** Returns the type of the threshold. */
	public ENotificationThresholdType getThresholdType() {
		return thresholdType;
	}

	/** Returns the user names to notify. */
	public List<String> getRecipientUsers() {
		// A missing list yields a new empty list. Otherwise the stored list itself is returned, so
		// changes to it change the rule.
		if (recipientUsers == null) {
			return new ArrayList<>();
		}
		return recipientUsers;
	}

	/** Returns the group names to notify. */
	public List<String> getRecipientGroups() {
		if (recipientGroups == null) {
			return new ArrayList<>();
		}
		return recipientGroups;
	}
}
