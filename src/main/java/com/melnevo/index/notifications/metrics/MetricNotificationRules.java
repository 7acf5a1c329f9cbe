package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The metric notification rules of one user. */
public class MetricNotificationRules implements INotificationRules<MetricNotificationRule>, Serializable {

	/** Serialization Version UID. */
	private static final long serialVersionUID = 1L;

	/** The rules. */
	private final ArrayList<MetricNotificationRule> rules = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public List<MetricNotificationRule> getRules() {
		// This returns the held list itself, so changes by callers change these rules.
		return rules;
	}
}
