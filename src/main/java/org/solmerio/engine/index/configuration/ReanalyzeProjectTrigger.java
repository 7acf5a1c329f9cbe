/*
 * Re-analyzes a project by clearing its partition while keeping selected stores. execute loads the
 * index schema of the project's partition and passes both to reanalyzeUsingPartitionDelete, which
 * copies the "_meta" store and every store whose schema entry has the BACKUP option into a
 * temporary partition. It then removes the project partition, opens it again under the same name,
 * copies those stores back and removes the temporary partition. The scheduler hooks report a
 * re-analyze follow-up action, an execution order index of -2 and an expensive cost.
 */
package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Trigger to re-analyze a project.
 */
public class ReanalyzeProjectTrigger extends PrivilegedTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		IStorageSystem partition = rootStorageSystem.getPartition(jobDescriptor.getProjectName());
		IndexSchema schema = IndexSchema.load(partition);
		reanalyzeUsingPartitionDelete(partition, schema);
	}

	/**
	 * (Re-)analyze by clearing the whole partition. The meta store and all
	 * stores marked for backup are preserved via a temporary partition.
	 */
	private void reanalyzeUsingPartitionDelete(IStorageSystem partition, IndexSchema schema) throws StorageException {
		// The temporary name is built from the project name, e.g. a project named p uses
		// "###re-analyze###-p".
		String tmpPartitionName = "###re-analyze###-" + jobDescriptor.getProjectName();
		IStorageSystem tmpPartition = rootStorageSystem.getPartition(tmpPartitionName);

		List<String> backupedStoreNames = new ArrayList<>();
		for (String storeName : schema.getEntryNames()) {
			// The "_meta" store is kept even when its schema entry lacks the BACKUP option.
			if (storeName.equals("_meta")
					|| schema.getEntry(storeName).getStorageOptions().contains(EStorageOption.BACKUP)) {
				StorageUtils.copyStore(partition.openStore(storeName), tmpPartition.openStore(storeName));
				backupedStoreNames.add(storeName);
			}
		}

		rootStorageSystem.removePartition(jobDescriptor.getProjectName());

		// "reconnect" partition object
		partition = rootStorageSystem.getPartition(jobDescriptor.getProjectName());

		// Only the store names recorded during the backup are copied back; any other store of the
		// old partition is not restored.
		for (String storeName : backupedStoreNames) {
			StorageUtils.copyStore(tmpPartition.openStore(storeName), partition.openStore(storeName));
		}

		rootStorageSystem.removePartition(tmpPartitionName);
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.REANALYZE_PROJECT;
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
