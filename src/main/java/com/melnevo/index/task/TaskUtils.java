package com.melnevo.index.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.date.DateUtils;

/** Utility methods for tasks. */
public class TaskUtils {

	/**
	 * Records the changes of the task compared to its previous version: sets the update time and user and, if any
	 * user-visible attribute changed, adds a change comment listing the changes.
	 */
	public static void documentChanges(Task task, Task existingTask, ISolmeRioServiceInfo serviceInfo) {
		// The order of these calls sets the order of the lines in the change comment.
		List<String> changes = new ArrayList<>();
		addChange(changes, "Subject", existingTask.getSubject(), task.getSubject());
		addChange(changes, "Description", existingTask.getDescription(), task.getDescription());
		addChange(changes, "Assignee", existingTask.getAssignee(), task.getAssignee());
		addChange(changes, "Status", existingTask.getStatus(), task.getStatus());
		addChange(changes, "Resolution", existingTask.getResolution(), task.getResolution());
		addChange(changes, "Tags", existingTask.getTags(), task.getTags());
		// Findings are compared only by count, so replacing findings without changing their number
		// records no change.
		if (task.getFindings().size() != existingTask.getFindings().size()) {
			changes.add("Findings: " + existingTask.getFindings().size() + " -> " + task.getFindings().size());
		}

		// The same timestamp is used for the update time and for the comment.
		long now = DateUtils.getNow().getTime();
		String user = serviceInfo.getUser().getUsername();
		task.setUpdated(now);
		task.setUpdatedBy(user);
		// The update time and user are set even when nothing changed, but a comment is added only
		// when something did.
		if (!changes.isEmpty()) {
			task.addComment(user, now, String.join("\n", changes), true);
		}
	}

	/** Adds a change description if the values differ. Long texts are not repeated. */
	private static void addChange(List<String> changes, String attribute, Object oldValue, Object newValue) {
		// Objects.equals treats two nulls as equal, so clearing or setting a value still counts as
		// a change.
		if (Objects.equals(oldValue, newValue)) {
			return;
		}
		// Only the description omits the old and new values.
		if ("Description".equals(attribute)) {
			changes.add("Description changed");
		} else {
			changes.add(attribute + ": " + oldValue + " -> " + newValue);
		}
	}
}
