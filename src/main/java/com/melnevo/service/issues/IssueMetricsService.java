/*
 * Supplies the issue metric descriptor class, the project's issue metric index and a permission
 * rule to the generic value-index list service, which serves the requests on that index.
 */
package com.melnevo.service.issues;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ValueIndexListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Provides CRUD operations to the defined issue metrics.
 */
@ASolmeRioService(scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE, id = "issue-metrics")
@ASolmeRioServiceDoc(description = "Allows to manage (i.e. CRUD) issue metrics.")
public class IssueMetricsService extends ValueIndexListServiceBase<IssueMetricDescriptor> {

	/** Constructor. */
	public IssueMetricsService() {
		super(IssueMetricDescriptor.class);
	}

	/** {@inheritDoc} */
	@Override
	protected ValueIndexBase<IssueMetricDescriptor> getIndex() throws StorageException {
		return openProjectIndex(IssueMetricIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query) throws ServiceException, StorageException {
		// Reads via GET need no extra check here, while any other method requires the right to
		// edit baselines.
		if (query.getMethod() != EHttpMethod.GET) {
			getPermissions().checkEditBaseline();
		}
	}

}
