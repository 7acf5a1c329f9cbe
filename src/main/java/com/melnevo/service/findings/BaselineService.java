/*
 * Exposes a project's baselines as a list-style value index service. The base class drives request
 * handling, and this subclass only supplies the value type, the permission rule and the index to
 * work on. GET requests pass without an extra check here, while any other HTTP method first
 * requires the edit-baseline permission.
 */
package com.melnevo.service.findings;

import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.baseline.BaselineInfo;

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
 * The baseline service allows to create, get . update and delete baselines
 */
@ASolmeRioService(id = "baselines", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows to manage (i.e. CRUD) baselines.")
public class BaselineService extends ValueIndexListServiceBase<BaselineInfo> {

	/** Constructor. */
	public BaselineService() {
		// Tells the generic base which value type the index holds.
		super(BaselineInfo.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query)
			throws ServiceException, StorageException {
		// Only non-GET methods are gated; a GET returns from this method without any permission
		// call.
		if (query.getMethod() != EHttpMethod.GET) {
			getPermissions().checkEditBaseline();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ValueIndexBase<BaselineInfo> getIndex() throws StorageException {
		// Opened anew on each call, with a null history option passed to the project index lookup.
		return openProjectIndex(BaselineIndex.class, null);
	}

}
