package com.melnevo.ui.resources;

import com.melnevo.ui.BundleContext;

import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.service.core.AutoCachingServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Base class of services serving one fixed resource file of the UI bundle (cached by content). */
public abstract class SingleFileResourceServiceBase extends AutoCachingServiceBase {

	/** Path of the resource in the UI bundle. */
	private final String resourcePath;

	/** Mime type of the resource. */
	private final EMimeType mimeType;

	/** Constructor. */
	protected SingleFileResourceServiceBase(String resourcePath, EMimeType mimeType) {
		this.resourcePath = resourcePath;
		this.mimeType = mimeType;
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult createResult(HttpQuery query) throws ServiceException {
		// Try-with-resources closes the stream even when reading fails.
		try (InputStream stream = BundleContext.getInstance().getResourceManager()
				.getResourceAsStream(resourcePath)) {
			// The whole file is read into memory and returned as one binary result with the fixed
			// mime type.
			return new HttpResult(mimeType, FileSystemUtils.readStreamBinary(stream));
		} catch (IOException e) {
			// Read failures become an internal service error naming the resource path, with the
			// cause attached.
			throw new InternalServiceException("Could not load " + resourcePath, e);
		}
	}
}
