package org.solmerio.engine.service.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A HttpResult which streams data from a given inputStream or file to the
 * provided serverResponse. If the payload of the result needs to be converted 
 * somehow, the data needs to be stored as bytes
 *
 */
public class BufferedHttpResult extends HttpResult {

	/** Logger */
	private static final Logger LOGGER = Logger
			.getLogger(BufferedHttpResult.class);

	/** The buffered stream */
	private BufferedInputStream bufferedPayload;

	/** The length */
	private Long payloadLength;

	/** The backup file */
	private File payloadFile;

	/**
	 * Specifies if the file should be deleted after the request. Should only be
	 * true if the file is temporary
	 */
	private boolean deleteFileAfterRequest;

	/** Creates a new HttpResult using the given buffer. */
	public BufferedHttpResult(EMimeType mimeType,
			BufferedInputStream bufferedPayload, File file,
			boolean isLocalBackupTemporary) {
		// The result is always binary. The payload array stays null until updatePayload fills it
		// from the stream.
		super(mimeType, true, null);
		this.bufferedPayload = bufferedPayload;
		// Content-Length is taken from the file, not the stream, so the file must hold exactly the
		// bytes the stream yields.
		this.payloadLength = file.length();
		this.payloadFile = file;
		this.deleteFileAfterRequest = isLocalBackupTemporary;
	}

	/** {@inheritDoc} */
	@Override
	public void commit(HttpServletResponse response) throws IOException {
		commitInternal(response, payloadLength.intValue());
	}

	/** {@inheritDoc} */
	@Override
	protected void writeToOutputStream(HttpServletResponse response,
			int payloadLength, ServletOutputStream outputStream)
					throws IOException {
		// This reads the stream to its end, so the data can be written only once per instance.
		FileSystemUtils.copy(bufferedPayload, outputStream);

		// close stream to avoid hanging connections
		outputStream.close();

		// flush response
		response.flushBuffer();

		// close bufferedPayload
		bufferedPayload.close();

		// The file is deleted only after both streams are closed. An IOException thrown earlier
		// leaves the file in place.
		if (deleteFileAfterRequest) {
			Path path = payloadFile.toPath();
			Files.delete(path);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String calculateContentHash() throws IOException {
		// The base hash reads the payload array, so the stream contents must be copied into it
		// first.
		updatePayload();
		return super.calculateContentHash();

	}

	/** Writes the buffer to the payload array and updates it. */
	private void updatePayload() {
		try {
			try (ByteArrayOutputStream contents = new ByteArrayOutputStream()) {
				FileSystemUtils.copy(bufferedPayload, contents);
				this.payload = contents.toByteArray();
			}
		} catch (IOException e) {
			// A read failure is logged, not thrown, and the hash or text is then computed over
			// zero bytes.
			payload = new byte[0];
			LOGGER.error("Reading buffered http result payload failed.", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getTextContent() {
		// The base text conversion reads the payload array, which is filled from the stream here.
		updatePayload();
		return super.getTextContent();
	}
}
