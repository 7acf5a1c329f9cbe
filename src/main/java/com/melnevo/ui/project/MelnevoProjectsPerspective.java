/*
 * Serves the projects perspective only to users whose permissions allow configuring projects.
 * Other users receive a plain-text refusal, and the base perspective is never built for them.
 */
package com.melnevo.ui.project;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Service for the projects perspective.
 */
@ASolmeRioServiceDoc(description = "Displays the projects perspective.")
public class MelnevoProjectsPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceNotFoundException,
			InternalServiceException {
		// The check runs before the base processing, so a refused caller triggers none of the page
		// rendering.
		if (!info.getPermissions().mayConfigureProjects()) {
			return new HttpResult(EMimeType.PLAIN, "Forbidden: Only accessible by project administrators.");
		}

		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected String getMainJavaScriptClassName() {
		// Names the client-side class the perspective base loads for this page.
		return "ts.project.MelnevoProjectsPerspective";
	}
}
