/*
 * Maps a comma-separated list of finding ids in the request body to the ids of open tasks that
 * reference each finding. process opens the project task index and fetches the open tasks once. It
 * then calls getTasksForFinding for each given id in order, so the outer result list has one inner
 * list per given id, at the same position. Each lookup scans every open task, so the work grows
 * with the number of findings times the number of open tasks.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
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

/**
 * Returns a mapping from finding ids to task ids.
 */
@ASolmeRioService(id = "task-finding-mapping", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Allows to retrieve the mapping between findings and tasks.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "List<List<Integer>>",
		description = "Returns the IDs of all open tasks containing the given findings.")
public class TaskFindingMappingService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		// String.split drops trailing empty pieces and does not trim, so "f1,f2," gives two ids
		// while "f1, f2" yields the id " f2" with its leading space.
		String[] findingIds = parseObjectFromHttp(query, String.class).split(",");
		List<List<Integer>> result = new ArrayList<List<Integer>>(findingIds.length);
		// The open-task list is read once and reused for every finding id.
		List<Task> openTasks = taskIndex.getOpenTasks();
		for (int i = 0; i < findingIds.length; i++) {
			result.add(getTasksForFinding(findingIds[i], openTasks));
		}
		return serializeObjectToHttp(result, query);
	}

	/** Returns the task ids of all open tasks which contain the finding with the given finding id. */
	protected static List<Integer> getTasksForFinding(String findingId, List<Task> openTasks) {
		List<Integer> resultingTasks = new ArrayList<Integer>();
		for (Task task : openTasks) {
			// Duplicate finding ids within a task collapse in the set, so a task is added at most
			// once per finding.
			Set<String> findingIdsOfTask = new HashSet<String>(task.getFindingIds());
			if (findingIdsOfTask.contains(findingId)) {
				// Matching task ids keep the order in which getOpenTasks returned the tasks.
				resultingTasks.add(task.getId());
			}
		}
		return resultingTasks;
	}
}
