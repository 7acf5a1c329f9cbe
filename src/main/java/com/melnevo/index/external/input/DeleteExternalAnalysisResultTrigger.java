package com.melnevo.index.external.input;

import com.melnevo.index.external.tools.ExternalAnalysisResultsIndexModifier;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;

/**
 * Trigger that allows to explicitly remove findings files from the external analysis results index.
 */
public class DeleteExternalAnalysisResultTrigger extends PrivilegedTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// The scheduling commit carries the normal branch name, which is resolved to the upload
		// branch further down.
		CommitDescriptor deleteCommit = jobDescriptor.getSchedulingCommit();
		getLogger().warn(
				"Explicit removal of external analysis results scheduled by user for commit " + deleteCommit);

		// Modifies only the partition of the job's project; the rollback below also needs the
		// global partition.
		ExternalAnalysisResultsIndexModifier indexModifier = new ExternalAnalysisResultsIndexModifier(
				rootStorageSystem.getPartition(jobDescriptor.getProjectName()));

		// Map the normal branch name of the commit descriptor to the artificial upload branch name
		CommitDescriptor resolvedDeleteCommit = ExternalUploadServiceBase
				.resolveNormalToArtificialBranchName(deleteCommit, getDefaultBranchName());
		// A false result means nothing was stored for the resolved commit, so the rollback step is
		// skipped.
		if (!indexModifier.deleteExistingCommit(resolvedDeleteCommit)) {
			getLogger().error("Attempted to delete non-existing commit " + deleteCommit);
			return;
		}

		// trigger rollback for updated commits if needed
		indexModifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(),
				IndexUtils.getGlobalPartition(rootStorageSystem));
	}
}
