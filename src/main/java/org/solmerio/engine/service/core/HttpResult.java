package org.solmerio.engine.service.core;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A SolmeRio HTTP result.
 */
public class HttpResult {

	/** The mime type of the result. */
	protected final EMimeType mimeType;

	/** Flag indicating if the result is binary. */
	protected final boolean binary;

	/**
	 * The status code. Default is {@link HttpServletResponse#SC_OK}.
	 */
	protected int statusCode = HttpServletResponse.SC_OK;

	/** The payload. */
	protected byte[] payload;

	/** The custom headers. */
	protected final Map<String, String> customHeaders = new HashMap<String, String>();

	/** Creates a new HttpResult. */
	public HttpResult(EMimeType mimeType, boolean binary, byte[] payload) {
		this.mimeType = mimeType;
		this.binary = binary;
		this.payload = payload;
	}

	/** Creates a new binary HttpServiceResult. */
	public HttpResult(EMimeType mimeType, byte[] payload) {
		this(mimeType, true, payload);
	}

	/** Creates a new textual HttpServiceResult. */
	public HttpResult(EMimeType mimeType, String payload) {
		// Text results are not binary, so commitInternal adds the UTF-8 charset to the content
		// type.
		this(mimeType, false, StringUtils.stringToBytes(payload));
	}

	/**
	 * Adds a custom header to the result. Note that the MIME type is set
	 * automatically.
	 */
	public void addCustomHeader(String name, String value) {
		customHeaders.put(name, value);
	}

	/** The status code. */
	public int getStatusCode() {
		return statusCode;
	}

	/** Sets the status code. */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/** Gets the actual content as text, using UTF-8. */
	public String getTextContent() {
		return StringUtils.bytesToString(payload);
	}

	/** Commits the result to the Http-response. */
	public void commit(HttpServletResponse response) throws IOException {
		// The payload must be non-null for this base implementation.
		commitInternal(response, payload.length);
	}

	/** Commits the data to the response. */
	protected void commitInternal(HttpServletResponse response, int payloadLength) throws IOException {
		response.setStatus(statusCode);

		String contentType = mimeType.getType();
		if (!binary) {
			// Only text results get the charset suffix; a type T becomes "T; charset=UTF-8".
			contentType += "; charset=UTF-8";
		}
		response.setContentType(contentType);
		// The length comes from the parameter, because subclasses pass a length taken from
		// somewhere other than the payload array.
		response.setContentLength(payloadLength);

		for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
			response.addHeader(entry.getKey(), entry.getValue());
		}

		ServletOutputStream outputStream = response.getOutputStream();
		writeToOutputStream(response, payloadLength, outputStream);
	}

	/** Writes the data to a stream. */
	protected void writeToOutputStream(HttpServletResponse response, int payloadLength, ServletOutputStream outputStream)
			throws IOException {
		// The length parameter, not payload.length, decides whether anything is written.
		if (payloadLength > 0) {
			// only non-empty payloads are written
			outputStream.write(payload);
		}

		// close stream to avoid hanging connections
		outputStream.close();

		// flush response
		response.flushBuffer();
	}

	/**
	 * Calculates a hash for the contents of this result and returns it. The hash is
	 * calculated over the bytes of the payload, the status code, the mime type,
	 * the binary flag and the custom headers.
	 */
	public String calculateContentHash() throws IOException {
		MessageDigest md5 = Digester.getMD5();
		// The cast keeps only the low 8 bits of the ordinal, and reordering the EMimeType
		// constants changes every hash.
		md5.update((byte) mimeType.ordinal());
		if (binary) {
			md5.update((byte) 0);
		} else {
			md5.update((byte) 1);
		}
		// The status code is hashed as decimal text, so 200 contributes the bytes of "200".
		md5.update(Integer.toString(statusCode).getBytes());
		// The payload must be non-null here.
		md5.update(payload);
		md5.update(customHeaders.toString().getBytes());
		// The 16-byte MD5 digest is returned hex-encoded.
		return StringUtils.encodeAsHex(md5.digest());
	}

	/**
	 * Adds a header to this result, which leads to a download prompt on the client.
	 * Filename is not set.
	 */
	public void addFileDownloadHeader() {
		addCustomHeader("Content-Disposition", "attachment");
	}

	/**
	 * Adds a header to this result, which leads to a download prompt on the client.
	 * The filename is derived from the passed filename.
	 */
	public void addFileDownloadHeader(String fileName, String extension) {
		// The name is passed through toSafeFilename before it goes into the quoted header value.
		fileName = HttpRequestUtils.toSafeFilename(fileName);
		addCustomHeader("content-disposition", "attachment; filename=\"" + fileName + "." + extension + "\"");
	}

	/**
	 * Creates a redirection to the given location.
	 * 
	 * @param location The location to redirect to, e.g. {@code /repos/mydir}
	 * @param serviceInfo SolmeRio service info
	 */
	public static HttpResult createRedirect(String location, ISolmeRioServiceInfo serviceInfo) {
		return createRedirect(location, serviceInfo.getServerConfiguration().getUrlPrefix());
	}

	/**
	 * Creates a redirection to the given location.
	 * 
	 * @param location The location to redirect to, e.g. {@code /repos/mydir}
	 * @param urlPrefix Prefix to prepend to location
	 */
	public static HttpResult createRedirect(String location, String urlPrefix) {
		// A redirect has an empty text body and status 303.
		HttpResult result = new HttpResult(EMimeType.PLAIN, "");
		result.setStatusCode(HttpServletResponse.SC_SEE_OTHER);

		// construct redirect location
		urlPrefix = StringUtils.stripSuffix(StringUtils.stripPrefix(urlPrefix, "/"), "/");
		if (!StringUtils.isEmpty(urlPrefix)) {
			urlPrefix = urlPrefix + "/";
		}
		String redirectLocation = "/" + urlPrefix + StringUtils.stripPrefix(location, "/");

		result.addCustomHeader("Location", redirectLocation);

		return result;
	}

}
