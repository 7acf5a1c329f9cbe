package com.melnevo.index.notifications.findings;

import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The findings notification rules of one user. */
public class FindingsNotificationRules implements INotificationRules<FindingsNotificationRule>, Serializable {

	/** Serialization Version UID. */
	private static final long serialVersionUID = 1L;

	/** The rules. */
	private final ArrayList<FindingsNotificationRule> rules = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public List<FindingsNotificationRule> getRules() {
		// This returns the held list itself, so changes by callers change these rules.
		return rules;
	}
}
