package org.solmerio.engine.service.persistence;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Base class for services reporting on the stores of the storage system of
 * the project (project scope) or the global storage system (global scope) as
 * plain text. Only administrators may use them.
 */
public abstract class StoreServiceBase extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Admin check before method check, so a non-admin is refused whatever the HTTP method.
		getPermissions().checkAdmin();
		query.checkMethod(EHttpMethod.GET);
		StringWriter stringWriter = new StringWriter();
		// If the report throws, the writer is still closed and the partial text is dropped with
		// the propagating exception.
		try (PrintWriter writer = new PrintWriter(stringWriter)) {
			processStorageSystem(getStorageSystem(), query, writer);
		}
		return new HttpResult(EMimeType.PLAIN, stringWriter.toString());
	}

	/** Returns the storage system of the project or, for global calls, the global one. */
	protected SchemaAwareStorageSystem getStorageSystem() {
		// A non-null project storage system wins. Otherwise the global one is used.
		if (getProjectStorageSystem() != null) {
			return getProjectStorageSystem();
		}
		return getGlobalStorageSystem();
	}

	/** Writes the report on the storage system. */
	protected abstract void processStorageSystem(SchemaAwareStorageSystem storageSystem, HttpQuery query,
			PrintWriter writer) throws ServiceException, StorageException;
}
