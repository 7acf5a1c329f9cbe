package com.melnevo.index.task;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** User option selecting the mails a user gets about tasks. */
public class TaskNotificationOption implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Whether the user gets a mail when a task assigned to the user is created. */
	@AOptionFieldDescription(description = "Notify me when a task is assigned to me")
	public boolean notifyOnAssignment = true;

	/** Whether the user gets a mail when a task authored by or assigned to the user is commented. */
	@AOptionFieldDescription(description = "Notify me about comments on my tasks")
	public boolean notifyOnComment = true;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// No combination of the two flags is rejected. Both default to true, so users receive both
		// mails unless they switch them off.
		return null;
	}
}
