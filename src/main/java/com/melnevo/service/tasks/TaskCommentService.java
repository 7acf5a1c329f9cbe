/*
 * Handles a request that adds a comment to a task, which the inherited process method has already
 * looked up from the id in the request target. The payload is parsed as a string. A non-empty
 * comment is recorded under the current user's name with the current time. The task's updated time
 * is set to that same instant, the task is written back to the index and a comment notification is
 * sent. When the comment is empty the task is left untouched, but the call still returns SUCCESS.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskNotificationUtils;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service providing for adding comments to tasks.
 */
@ASolmeRioService(id = "comment-task", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows to comment a task")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'.",
		description = "Adds a comment to the task specified by its id after the slash. The comment content is expected as payload.")
public class TaskCommentService extends TaskServiceBase {

	/** {@inheritDoc} */
	@Override
	protected HttpResult processQuery(HttpQuery query, Task task, TaskIndex taskIndex)
			throws ServiceException, StorageException {
		String comment = parseObjectFromHttp(query, String.class);
		// An empty comment skips the index write and the notification entirely.
		if (!StringUtils.isEmpty(comment)) {
			addCommentToTask(comment, task, taskIndex);
		}
		return SUCCESS;
	}

	/** Adds a comment to the task. */
	private void addCommentToTask(String comment, Task task, TaskIndex taskIndex) throws StorageException {
		// One timestamp serves both the comment and the task's updated field, so the two match
		// exactly.
		long now = DateUtils.getNow().getTime();
		task.addComment(getUser().getUsername(), now, comment, false);
		task.setUpdated(now);
		// The task is stored before notifying, so a StorageException here means no notification
		// goes out for a comment that was not saved.
		taskIndex.setTask(task.getId(), task);
		TaskNotificationUtils.sendCommentNotification(task, comment, getServiceInfo());
	}

}
