package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskServiceFilterBase;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for task services. Request target is expected to be of the form /{taskId}. */
public abstract class TaskServiceBase extends TaskServiceFilterBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Every task service checks read permission before touching the index.
		getServiceInfo().getPermissions().checkRead();
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		String target = query.getTarget();
		// These services always act on one task, so an empty target is answered as not found.
		if (StringUtils.isEmpty(target)) {
			throw new ServiceNotFoundException("No task id provided");
		}
		// A target of "/12" yields the key "12".
		String id = StringUtils.stripPrefix(target, "/");
		Task task = taskIndex.getValue(id);
		// Subclasses therefore always receive an existing task.
		if (task == null) {
			throw new ServiceNotFoundException("No such task: " + id);
		}
		return processQuery(query, task, taskIndex);
	}

	/**
	 * Template method for processing the query given the fetched task and task index. Other general service exceptions
	 * may also be thrown.
	 */
	protected abstract HttpResult processQuery(HttpQuery query, Task task, TaskIndex taskIndex)
			throws ServiceException, StorageException;
}
