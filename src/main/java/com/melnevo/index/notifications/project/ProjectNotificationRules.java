package com.melnevo.index.notifications.project;

import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The project notification rules, with constant thresholds and with thresholds from configurations. */
public class ProjectNotificationRules implements INotificationRules<ProjectNotificationRule>, Serializable {

	/** Serialization Version UID. */
	private static final long serialVersionUID = 1L;

	/** Rules with a constant threshold. */
	private final ArrayList<ProjectNotificationRule> rulesWithConstantThreshold;

	/** Rules with thresholds from a threshold configuration. */
	private final ArrayList<ProjectNotificationRuleWithConfiguration> rulesWithThresholdFromConfiguration;

	/** Constructor. */
	public ProjectNotificationRules(List<ProjectNotificationRule> rulesWithConstantThreshold,
			List<ProjectNotificationRuleWithConfiguration> rulesWithThresholdFromConfiguration) {
		// The lists are copied, so later changes to the caller's lists do not reach the stored
		// rules. A null argument throws NullPointerException.
		this.rulesWithConstantThreshold = new ArrayList<>(rulesWithConstantThreshold);
		this.rulesWithThresholdFromConfiguration = new ArrayList<>(rulesWithThresholdFromConfiguration);
	}

	/** Returns the rules with a constant threshold (never null). */
	public List<ProjectNotificationRule> getRulesWithConstantThreshold() {
		// The null check covers instances created without this constructor, such as through
		// deserialization. Otherwise the stored, modifiable list is returned.
		if (rulesWithConstantThreshold == null) {
			return new ArrayList<>();
		}
		return rulesWithConstantThreshold;
	}

	/** Returns the rules with thresholds from a threshold configuration (never null). */
	public List<ProjectNotificationRuleWithConfiguration> getRulesWithThresholdFromConfiguration() {
		if (rulesWithThresholdFromConfiguration == null) {
			return new ArrayList<>();
		}
		return rulesWithThresholdFromConfiguration;
	}

	/** Returns all rules. */
	@Override
	public List<ProjectNotificationRule> getRules() {
		// Builds a new list on every call: constant-threshold rules first, then the configuration
		// rules.
		List<ProjectNotificationRule> rules = new ArrayList<>(getRulesWithConstantThreshold());
		rules.addAll(getRulesWithThresholdFromConfiguration());
		return rules;
	}
}
