/*
 * Deletes a project's stored data: execute removes the project's partition from the root storage
 * system, then removes the project name from the global project index. The scheduler hooks report
 * a delete-project follow-up action, an execution order index of -2 and an expensive cost.
 */
package org.solmerio.engine.index.configuration;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Project deletion trigger.
 */
public class DeleteProjectTrigger extends PrivilegedTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// The job descriptor's project name is used both as the partition name and as the value
		// removed from the global project index.
		String projectName = jobDescriptor.getProjectName();
		rootStorageSystem.removePartition(projectName);

		ProjectIndex projectIndex = IndexUtils.openGlobalIndex(rootStorageSystem, ProjectIndex.class);
		projectIndex.removeValue(projectName);
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.DELETE_PROJECT;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		return -2;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

}
