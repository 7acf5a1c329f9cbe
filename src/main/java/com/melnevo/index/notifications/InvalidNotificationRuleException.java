package com.melnevo.index.notifications;

/** Thrown if a notification rule cannot be evaluated because it is inconsistent. */
public class InvalidNotificationRuleException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InvalidNotificationRuleException(INotificationRule rule, String message) {
		// The rule must not be null. Example message: "Invalid notification rule 'Size': no
		// threshold".
		super("Invalid notification rule '" + rule.getRuleName() + "': " + message);
	}
}
