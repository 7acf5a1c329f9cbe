/*
 * Finds the ids of the tasks just before and after a given task in the task list, as filtered and
 * sorted by the request's parameters. processQuery checks for GET, takes every task from the
 * index, runs the inherited applyFiltersAndSort and passes the result to searchNeighboringTasks.
 * That method walks the list once and returns a two-element Integer array {previous, next}, where
 * a missing neighbour stays null.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;

import java.util.Iterator;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Service returning the ids of the previous and next task for a given task.
 */
@ASolmeRioService(id = "task-previous-next", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows to navigate through the tasks.")
@ASolmeRioServiceMethodDocs({
	@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Integer[]",
			description = "Returns the previous and the next task for the task specified by its id after the slash."
					+ "User filters are allowed. The result is a two-element array of the form {<previous>, <next>}."
					+ " If there is no previous and/or next task, the id in the Integer array is null.") })
public class TaskPreviousNextService extends TaskServiceBase {

	/** {@inheritDoc} */
	@Override
	protected HttpResult processQuery(HttpQuery query, Task task, TaskIndex taskIndex)
			throws StorageException, ServiceException {
		query.checkMethod(EHttpMethod.GET);
		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();
		// The same filter-and-sort step that TaskService.getTasks uses, so the neighbours follow
		// the order a client sees for the same query parameters.
		tasks = applyFiltersAndSort(tasks, query);
		return serializeObjectToHttp(searchNeighboringTasks(tasks, task.getId()), query);
	}

	/**
	 * Searches through the given list of tasks for the neighbors (i.e. previous and next tasks) of the task with the
	 * given ID.
	 */
	private static Integer[] searchNeighboringTasks(List<Task> tasks, int taskId) {
		Task previous = null;
		Task next = null;
		Iterator<Task> taskIterator = tasks.iterator();
		while (taskIterator.hasNext()) {
			Task current = taskIterator.next();
			// The first task whose id equals taskId ends the walk, and that task is never assigned
			// to previous.
			if (current.getId() == taskId) {
				break;
			}
			// If taskId is not in the filtered list, the loop runs to the end with previous
			// holding the last task, so the result is {lastId, null}.
			previous = current;
		}
		// The iterator now sits just past the match, so its next element is the successor. For ids
		// [4, 7, 9] and taskId 7 this gives next = 9 and a result of {4, 9}, while taskId 4 gives
		// {null, 7}.
		if (taskIterator.hasNext()) {
			next = taskIterator.next();
		}
		// A new Integer array starts with both slots null, which encodes a missing neighbour.
		Integer[] neighboringTasks = new Integer[2];
		if (previous != null) {
			neighboringTasks[0] = previous.getId();
		}
		if (next != null) {
			neighboringTasks[1] = next.getId();
		}
		return neighboringTasks;
	}

}
