package com.melnevo.index.notifications.project;

import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A project notification rule whose (possibly time-dependent) threshold is taken from a metric threshold
 * configuration. Only yellow and red thresholds are supported.
 */
public class ProjectNotificationRuleWithConfiguration extends ProjectNotificationRule {

	/** Serialization Version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the threshold configuration. */
	private String configurationName;

	/** The display name of the threshold in the configuration. */
	private String thresholdDisplayName;

	/** The name of the group of the threshold in the configuration. */
	private String thresholdGroupName;

	/** {@inheritDoc} */
	@Override
	public NotificationThresholdViolationInfo matches(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {
		// Same order as in the base rule: validity first, then the project test. The constant
		// thresholdValue plays no part here.
		checkValidity();
		if (!matchesProject(notificationContext)) {
			return NotificationThresholdViolationInfo.createNoMatchInfo();
		}
		return createChecker(notificationContext).doesViolateTimeDependentThreshold(configurationName,
				thresholdDisplayName, thresholdGroupName, getThresholdType());
	}

	/** {@inheritDoc} */
	@Override
	protected void checkThreshold() throws InvalidNotificationRuleException {
		// This replaces the base check, so thresholdValue may stay null for these rules.
		checkNotEmpty(configurationName, "threshold configuration");
		checkNotEmpty(thresholdDisplayName, "threshold name");
		checkNotEmpty(thresholdGroupName, "threshold group");
		// checkValidity has already rejected a null type before this runs, so only the non-VALUE
		// types get past here.
		if (getThresholdType() == ENotificationThresholdType.VALUE) {
			throw new InvalidNotificationRuleException(this,
					"Thresholds from a configuration must be yellow or red thresholds.");
		}
	}
}
