package com.melnevo.index.notifications;

import java.util.List;

/** A set of notification rules, as stored per user or globally. */
public interface INotificationRules<R extends INotificationRule> {

	/** Returns the rules. */
	List<R> getRules();
}
