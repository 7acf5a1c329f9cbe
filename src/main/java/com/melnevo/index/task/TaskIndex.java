package com.melnevo.index.task;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;

/** Index of the tasks of a project, keyed by the task id as string. */
@AIndex(name = TaskIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class TaskIndex extends SerializationBasedValueIndexBase<Task> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "tasks";

	/** Constructor. */
	public TaskIndex(IStore store) {
		super(store);
	}

	/** Stores the task under the given id. */
	public void setTask(int id, Task task) throws StorageException {
		// The id is stored as its decimal string, e.g. 42 becomes "42".
		setValue(String.valueOf(id), task);
	}

	/** Returns all tasks with status {@link ETaskStatus#OPEN}. */
	public List<Task> getOpenTasks() throws StorageException {
		List<Task> openTasks = new ArrayList<>();
		// All tasks are loaded and filtered in memory, so the cost grows with the total number of
		// tasks.
		for (Task task : getAllEntries().extractSecondList()) {
			if (task.getStatus() == ETaskStatus.OPEN) {
				openTasks.add(task);
			}
		}
		return openTasks;
	}
}
