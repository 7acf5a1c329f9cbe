/*
 * A short service log entry that carries an extra event message. One constructor takes every field
 * directly; the other copies all fields of an existing ShortServiceLog and adds the message.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.service.shared.EHttpMethod;

public class ShortCriticalEventLog extends ShortServiceLog {

	/**
	 * A fixed serialVersionUID keeps stored entries readable as long as the class stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private final String eventMessage;

	public ShortCriticalEventLog(long timestamp, String target, EHttpMethod httpMethod, String username,
			String eventMessage, String parameters, int errorCount, int warningCount) {
		// eventMessage sits between username and parameters in this signature but is kept here and
		// not passed to the superclass.
		super(timestamp, target, httpMethod, username, parameters, errorCount, warningCount);
		this.eventMessage = eventMessage;
	}

	public ShortCriticalEventLog(ShortServiceLog criticalService, String eventMessage) {
		// Apart from the message, every field is copied from the given entry, so the result
		// describes the same request.
		super(criticalService.getTimestamp(), criticalService.getTarget(), criticalService.getHttpMethod(),
				criticalService.getUsername(), criticalService.getParameters(), criticalService.getErrorCount(),
				criticalService.getWarningCount());
		this.eventMessage = eventMessage;
	}

	/** Returns the eventMessage. */
	public String getEventMessage() {
		return eventMessage;
	}
}
