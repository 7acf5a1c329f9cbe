package com.melnevo.index.notifications;

/** A rule under which conditions a notification is sent. */
public interface INotificationRule {

	/** Returns the name of the rule. */
	String getRuleName();
}
