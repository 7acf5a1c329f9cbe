package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.Serializable;
import java.util.HashSet;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.resource.ResourceServiceBase;

/**
 * Represents a rule, under which conditions a user should be contacted by the {@link MetricNotifier}.
 * <p>
 * A rule consists of a project name, a metric name, a threshold and a rule path. The rule path is the uniform path on
 * which the metric value is specified. If a metric value violates the specified threshold, an email will be sent to
 * each user associated to the {@link MetricNotificationRules}.
 */
public class MetricNotificationRule implements INotificationRule, Serializable {

	/** Serialization Version UID. */
	private static final long serialVersionUID = 1L;

	private final String ruleName;
	private final String projectName;
	private final String metricName;
	private final String thresholdValue;
	private final String uniformPath;

	/** Creates a rule with a name, the project name, the metric name, the threshold and the path for the metric. */
	protected MetricNotificationRule(String ruleName, String projectName, String metricName, String thresholdValue,
			String path) {
		this.ruleName = ruleName;
		this.projectName = projectName;
		this.metricName = metricName;
		this.thresholdValue = thresholdValue;
		uniformPath = path;
	}

	/** Returns the threshold violation info of this rule for the given Notification Context. */
	public NotificationThresholdViolationInfo matches(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		MetricDirectorySchema schema = ResourceServiceBase.getMetricDirectorySchema(uniformPath,
				notificationContext.getProjectStorageSystem());
		// A negative position means the schema at this path has no such metric, which is reported
		// as an invalid rule.
		int entryValuePosition = schema.getValuePosition(metricName);
		if (entryValuePosition < 0) {
			throw new InvalidNotificationRuleException(this,
					"Could not find the metric '" + metricName + "' on the path '" + uniformPath + "'.");
		}

		MetricDirectorySchemaEntry schemaEntry = schema.getEntry(entryValuePosition);
		EMetricValueType valueType = schemaEntry.getValueType();
		// Assessment metrics use a yellow/red threshold pair, numeric metrics a single threshold;
		// any other value type is rejected.
		if (valueType == EMetricValueType.ASSESSMENT) {
			return matchesAssessment(notificationContext);
		} else if (valueType == EMetricValueType.NUMERIC) {
			return matchesNumeric(notificationContext);
		}

		throw new InvalidNotificationRuleException(this,
				"Rule contains unsupported value type: '" + valueType + "'.");
	}

	/**
	 * The threshold string must parse as one number here; a non-numeric value makes
	 * Double.parseDouble throw NumberFormatException, which is not turned into
	 * InvalidNotificationRuleException.
	 */
	private NotificationThresholdViolationInfo matchesNumeric(NotificationContext notificationContext)
			throws StorageException {
		NotificationThresholdViolationChecker valueChecker = new NotificationThresholdViolationChecker(metricName,
				uniformPath, notificationContext, new HashSet<>());

		return valueChecker.doesViolateConstantThreshold(getThresholdAsDouble(),
				ENotificationThresholdType.VALUE);
	}

	private NotificationThresholdViolationInfo matchesAssessment(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		NotificationThresholdViolationChecker checker = new NotificationThresholdViolationChecker(metricName,
				uniformPath, notificationContext, new HashSet<>());

		// Red is checked first so that a value violating both thresholds is reported as red rather
		// than yellow.
		NotificationThresholdViolationInfo redInfo = checker
				.doesViolateConstantThreshold(extractRedThreshold(), ENotificationThresholdType.RED);
		if (redInfo.isViolated()) {
			return redInfo;
		}

		return checker.doesViolateConstantThreshold(extractYellowThreshold(),
				ENotificationThresholdType.YELLOW);
	}

	private Double getThresholdAsDouble() {
		return Double.parseDouble(thresholdValue.trim());
	}

	private Double extractRedThreshold() throws InvalidNotificationRuleException {
		return extractThresholdValue(ENotificationThresholdType.RED);
	}

	private Double extractYellowThreshold() throws InvalidNotificationRuleException {
		return extractThresholdValue(ENotificationThresholdType.YELLOW);
	}

	private double extractThresholdValue(ENotificationThresholdType thresholdType)
			throws InvalidNotificationRuleException {
		// Index 0 is read as yellow and index 1 as red, as the message text names them, e.g. "3, 5"
		// gives yellow 3.0 and red 5.0. Extra parts after the second are ignored, and non-numeric
		// parts throw NumberFormatException.
		String[] splitThreshold = thresholdValue.split(",");
		// A value without a comma is rejected here instead of failing with an index error below.
		if (splitThreshold.length < 2) {
			throw new InvalidNotificationRuleException(this, "Threshold value '" + thresholdValue
					+ "' does not have the desired format: (<yellow threshold>, <red threshold>)");
		}
		switch (thresholdType) {
		case RED:
			return Double.parseDouble(splitThreshold[1].trim());
		case YELLOW:
			return Double.parseDouble(splitThreshold[0].trim());
		default:
			throw new InvalidNotificationRuleException(this,
					"Threshold type '" + thresholdType + "' is not supported.");
		}
	}

	/** Returns the path to the metric. */
	public String getPath() {
		return uniformPath;
	}

	/** Returns the project name. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns the metric name. */
	public String getMetricName() {
		return metricName;
	}

	/** Returns the threshold value. */
	public String getThresholdValue() {
		return thresholdValue;
	}

	@Override
	public String getRuleName() {
		return ruleName;
	}

}
