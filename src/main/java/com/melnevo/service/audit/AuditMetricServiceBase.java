package com.melnevo.service.audit;

import com.melnevo.service.audit.latex.ProjectDataAccessor;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Base class for audit metric services.
 */
public abstract class AuditMetricServiceBase extends SolmeRioServiceBase {

	/** {@inheritDoc} **/
	@Override
	public abstract HttpResult process(HttpQuery query) throws ServiceException, StorageException;

	/**
	 * Creates a new data accessor for the projectStorage under projectName,
	 * using the read head history option for the default project branch.
	 */
	protected ProjectDataAccessor getProjectDataAccessor(String projectName, String projectAlias)
			throws StorageException {
		// Wraps only this project's partition of the root storage.
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystem().getPartition(projectName));
		// Data is read at the head of the default branch; other branches are never consulted.
		HistoryAccessOption defaultBranchHistoryOption = HistoryAccessOption
				.readHead(getDefaultBranchName(projectStorageSystem));
		return new ProjectDataAccessor(projectStorageSystem, defaultBranchHistoryOption, projectName, projectAlias);
	}

	/**
	 * Creates a new data accessor for the projectStorage under projectName,
	 * using the read head history option for the default project branch.
	 */
	protected ProjectDataAccessor getProjectDataAccessor(String projectName) throws StorageException {
		// Delegates with a null alias.
		return getProjectDataAccessor(projectName, null);
	}

}
