package org.solmerio.engine.service.handler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.Part;

import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * One part of a multi-part request. The data is only read when requested,
 * so large uploads can be streamed.
 */
public class LazyMultiPartContent {

	/** The underlying part. */
	private final Part part;

	/** Constructor. */
	public LazyMultiPartContent(Part part) {
		this.part = part;
	}

	/** Returns the name of the file as sent by the client (may be null). */
	public String getFilename() {
		// This is null for parts that were not sent as a file.
		return part.getSubmittedFileName();
	}

	/** Returns a new stream (supporting mark/reset) on the data. */
	public InputStream asStream() throws IOException {
		// Each call opens a new stream on the part, and the caller must close it.
		return new BufferedInputStream(part.getInputStream());
	}

	/** Reads the complete data. */
	public byte[] asByteArray() throws InternalServiceException {
		try (InputStream stream = asStream()) {
			// The whole part is held in memory. The stream is closed even when reading fails.
			return FileSystemUtils.readStreamBinary(stream);
		} catch (IOException e) {
			throw new InternalServiceException("Could not read uploaded data of " + part.getName(), e);
		}
	}
}
