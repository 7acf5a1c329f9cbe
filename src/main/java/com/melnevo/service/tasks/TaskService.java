package com.melnevo.service.tasks;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskNotificationUtils;
import com.melnevo.index.task.TaskServiceFilterBase;
import com.melnevo.index.task.TaskUtils;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ETaskResolution;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.FindingIdWithBranch;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for CRUD operations on tasks.
 */
@ASolmeRioService(id = "tasks", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows to manage task (CRUD)")
@ASolmeRioServiceMethodDocs({
	@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<Task> or TaskWithDetailedFindings",
			description = "If this service is called without arguments, all available tasks are returned. "
					+ "If the service if followed by a slash and the task id, the respective task with detailed "
					+ "findings is returned."),
	@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'.",
			description = "Updates the task with the ID given after a slash."
					+ "The new task must be provided in the body of the method call.") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = TaskService.START_INDEX_PARAMETER, methods = EHttpMethod.GET, required = false,
				description = "If this parameter is given, the tasks returned will start from this index (0 based), i.e. "
						+ "the first start tasks in the list (for current sorting) will be skipped."),
		@ASolmeRioServiceParameterDoc(name = TaskService.MAX_RESULTS_PARAMETER, methods = EHttpMethod.GET, required = false,
				description = "Limits the number of tasks returned to the given number."),
		@ASolmeRioServiceParameterDoc(name = TaskService.INCLUDE_COUNT_INFORMATION_PARAMETER, methods = EHttpMethod.GET,
				required = false, description = "If this is true, the task list is not returned plainly, but wrapped "
						+ "in a TasksWithCount object, that contains additional count information."),
		@ASolmeRioServiceParameterDoc(name = TaskService.KEEP_FINDNGS_PARAMETER, methods = EHttpMethod.PUT, required = false,
				description = "Whether in a PUT call the findings of the original task (if any) should be preserved.")})
public class TaskService extends TaskServiceFilterBase {

	/** Parameter specifying from which index we want to find the task. */
	public static final String START_INDEX_PARAMETER = "start";

	/**
	 * If set to true in a PUT call and the task already exists, the finding ids of the existing task are preserved (by
	 * default they are overwritten by the provided task).
	 */
	public static final String KEEP_FINDNGS_PARAMETER = "keep-findings";

	/** Parameter specifying the maximum number of tasks to return. */
	public static final String MAX_RESULTS_PARAMETER = "max";

	/** Parameter specifying whether we want to have count information about the returned tasks. */
	public static final String INCLUDE_COUNT_INFORMATION_PARAMETER = "with-count";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		String target = query.getTarget();
		// Without a target only listing is supported, so any other method fails here.
		if (StringUtils.isEmpty(target)) {
			query.checkMethod(EHttpMethod.GET);
			return getTasks(query, taskIndex);
		}
		String id = StringUtils.stripPrefix(target, "/");
		switch (query.getMethod()) {
		case GET:
			Task task = taskIndex.getValue(id);
			if (task == null) {
				throw new ServiceNotFoundException("No such task: " + id);
			}
			return serializeObjectToHttp(createTaskWithDetailedFindings(task), query);
		case PUT:
			// In this class only PUT checks a permission, and it does so before the payload is
			// read.
			getServiceInfo().getPermissions().checkEditTasks();
			// The id must be numeric, otherwise Integer.parseInt throws NumberFormatException.
			return serializeObjectToHttp(putTask(query, taskIndex, Integer.parseInt(id)), query);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** The task and (blacklisted/remaining) findings of the task itself. */
	private static final class TaskWithDetailedFindings implements Serializable {

		/** Default serialization id. */
		private static final long serialVersionUID = 1L;

		/** The task. */
		@SuppressWarnings("unused")
		private final Task task;

		/** The task's findings. */
		@SuppressWarnings("unused")
		private final List<TrackedFinding> findings;

		/** The task's blacklisted findings. */
		@SuppressWarnings("unused")
		private final List<TrackedFinding> blacklistedFindings;

		/** Constructor, performing parallel initialization */
		public TaskWithDetailedFindings(Task task, List<TrackedFinding> findings,
				List<TrackedFinding> blacklistedFindings) {
			this.task = task;
			this.findings = findings;
			this.blacklistedFindings = blacklistedFindings;
		}
	}

	/** Creates the object holding the wrapper class object for a task. */
	private TaskWithDetailedFindings createTaskWithDetailedFindings(Task task) throws StorageException {
		List<TrackedFinding> nonBlacklistedFindings = new ArrayList<>();
		List<TrackedFinding> blacklistedFindings = new ArrayList<>();
		// Both lists are read by the same index i, so they must follow the task's finding order
		// and have equal length. getFindings keeps positions by storing null for missing findings.
		List<TrackedFinding> allFindings = getFindings(task.getFindings());
		List<FindingBlacklistInfo> blacklistInfos = getBlacklistInfos(task.getFindingIds());
		for (int i = 0; i < allFindings.size(); i++) {
			TrackedFinding finding = allFindings.get(i);
			// Findings that were not found are left out of both result lists. Present ones count
			// as blacklisted when the blacklist index has an entry at the same position.
			if (finding != null) {
				if (blacklistInfos.get(i) != null) {
					blacklistedFindings.add(finding);
				} else {
					nonBlacklistedFindings.add(finding);
				}
			}
		}
		return new TaskWithDetailedFindings(task, nonBlacklistedFindings, blacklistedFindings);
	}

	/**
	 * Returns a list of blacklist information corresponding to the given finding ids.
	 */
	private List<FindingBlacklistInfo> getBlacklistInfos(List<String> findingsIds) throws StorageException {
		FindingBlacklistIndex findingBlacklistIndex = openProjectIndex(FindingBlacklistIndex.class, null);
		return findingBlacklistIndex.getValues(findingsIds);
	}

	/**
	 * Returns a list of findings given by the list of finding ids considering the associated branch for each finding.
	 * Findings that are not found are returned as null, so positions match the given list.
	 */
	private List<TrackedFinding> getFindings(List<FindingIdWithBranch> findingsWithBranch) throws StorageException {
		List<TrackedFinding> result = new ArrayList<>();
		String defaultBranch = openCommitDescriptorIndex().getDefaultBranchName();
		Map<String, TrackedFindingsByIdIndex> findingsIndexByBranch = new HashMap<>();
		for (FindingIdWithBranch findingWithBranch : findingsWithBranch) {
			// Findings without a branch name are looked up on the project's default branch.
			String branch = defaultBranch;
			if (findingWithBranch.getBranchName().isPresent()) {
				branch = findingWithBranch.getBranchName().get();
			}
			// Each branch index is opened once per call and reused for later findings on that
			// branch.
			if (!findingsIndexByBranch.containsKey(branch)) {
				findingsIndexByBranch.put(branch, openProjectIndex(TrackedFindingsByIdIndex.class, HistoryAccessOption.readHead(branch)));
			}
			TrackedFinding finding = findingsIndexByBranch.get(branch).getValue(findingWithBranch.getFindingId());
			// Null is added for a missing finding so that positions stay aligned with the input.
			result.add(finding);
			if (finding == null) {
				getLogger().error("Finding with ID " + findingWithBranch.getFindingId() + " not found on branch " + branch);
			}
		}
		return result;
	}

	/** Wrapper for task list with count information. */
	private static class TasksWithCount {

		/** The tasks. */
		@SuppressWarnings("unused")
		private final List<Task> tasks;

		/** Count information. */
		@SuppressWarnings("unused")
		private final int totalTaskCount;

		/** Constructor. */
		public TasksWithCount(Collection<Task> tasks, int totalTaskCount) {
			this.tasks = new ArrayList<>(tasks);
			this.totalTaskCount = totalTaskCount;
		}
	}

	/** Returns a subset of the tasks, considering the {@link #START_INDEX_PARAMETER} and {@link #MAX_RESULTS_PARAMETER}. */
	private HttpResult getTasks(HttpQuery query, TaskIndex taskIndex) throws StorageException, ServiceException {

		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();
		tasks = applyFiltersAndSort(tasks, query);
		int taskListSize = tasks.size();
		// With 25 filtered tasks, start=20 and max=10 give end=min(30, 25)=25 and return five
		// tasks, while start=30 gives an empty list. Without max, everything from start onward is
		// returned.
		int start = query.getIntParameter(START_INDEX_PARAMETER, 0);
		int max = query.getIntParameter(MAX_RESULTS_PARAMETER, taskListSize);
		// If start + max exceeds Integer.MAX_VALUE, the sum wraps negative and the list comes back
		// empty.
		int end = Math.min(start + max, taskListSize);
		if (start >= end) {
			tasks = new ArrayList<Task>();
		} else {
			// subList returns a view backed by the filtered list, so copying it gives an
			// independent list for the response.
			tasks = new ArrayList<Task>(tasks.subList(start, end));
		}
		// Without the details parameter, comments and findings are set to null on every returned
		// task.
		if (!query.getBooleanParameter("details")) {
			for (Task task : tasks) {
				task.setComments(null);
				task.setFindings(null);
			}
		}
		if (query.getBooleanParameter(INCLUDE_COUNT_INFORMATION_PARAMETER)) {
			// The count is the number of tasks after filtering but before paging, so clients can
			// page through all results.
			TasksWithCount result = new TasksWithCount(tasks, taskListSize);
			return serializeObjectToHttp(result, query);
		}
		return serializeObjectToHttp(tasks, query);
	}

	/**
	 * Updates the given task if it exists, creates a new one otherwise.
	 * 
	 * @param query
	 *            the HTTP query.
	 * @param taskIndex
	 *            the task index.
	 * @param id
	 *            a tentative id (if no task with a nonzero, existing id is provided in the put, this id is used to
	 *            create the ID. If an existing ID is provided in the PUT, this ID is updated).
	 * @return the ID of the new or modified task.
	 */
	private int putTask(HttpQuery query, TaskIndex taskIndex, int id) throws ServiceException, StorageException {
		Task task = parseObjectFromHttp(query, Task.class);
		// New ids are the task count plus one. A PUT to 0 or to any id above the count creates a
		// task: with 5 stored tasks, PUT /9 creates and returns task 6, while PUT /3 updates task
		// 3. Any id in the payload is replaced by the one chosen here.
		int taskCount = taskIndex.getAllEntries().size();
		if (id == 0 || id > taskCount) {
			id = 1 + taskCount;
			createNewTask(task, id);
		} else {
			Task existingTask = taskIndex.getValue(String.valueOf(id));
			// An id within 1..count with no stored task is reported as an internal error, not as
			// not found.
			if (existingTask == null) {
				throw new InternalServiceException("No such task: " + id);
			}
			task.setId(id);
			updateTask(task, existingTask, query.getBooleanParameter(KEEP_FINDNGS_PARAMETER));
		}
		// The task is stored under the decimal string form of the id, the same key form used for
		// lookups.
		taskIndex.setValue(String.valueOf(id), task);
		return id;
	}

	/** Creates new task with the given id and i.e. inits all relevant meta info about the task. */
	private void createNewTask(Task task, int id) throws StorageException {
		// Creation and update times share one timestamp. Author, status and resolution are always
		// set here, whatever the payload carried.
		long now = DateUtils.getNow().getTime();
		task.setCreated(now);
		task.setUpdated(now);
		String currentUser = getUser().getUsername();
		task.setAuthor(currentUser);
		task.setUpdatedBy(currentUser);
		task.setStatus(ETaskStatus.OPEN);
		task.setResolution(ETaskResolution.NONE);
		task.setId(id);
		// The creation notification goes out before putTask stores the task.
		TaskNotificationUtils.sendCreationNotification(task, getServiceInfo());
	}

	/** Updates the given task by the modifications in task. Meta info not editable by the client is preserved. */
	private void updateTask(Task task, Task existingTask, boolean keepFindings) throws StorageException {
		// Created time and author always come from the stored task, whatever the payload says.
		task.setCreated(existingTask.getCreated());
		task.setAuthor(existingTask.getAuthor());

		// Comments cannot be changed through a PUT: the stored list is copied over the payload's,
		// and a stored null stays null.
		if (existingTask.getComments() == null) {
			task.setComments(null);
		} else {
			task.setComments(new ArrayList<>(existingTask.getComments()));
		}
		// Without keep-findings, the findings from the payload replace the stored ones.
		if (keepFindings) {
			task.setFindings(new ArrayList<>(existingTask.getFindings()));
		}
		// This runs after the preserved fields are copied, so those fields match the existing task
		// when changes are recorded.
		TaskUtils.documentChanges(task, existingTask, getServiceInfo());
	}
}
