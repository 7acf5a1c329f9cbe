package org.solmerio.engine.service.handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

/**
 * Various utilities for HTTP requests.
 * 
 * 
 */
public class HttpRequestUtils {

	/** HTTP content type for multipart/form-data. */
	public static final String MULTIPART_FORMDATA_TYPE = "multipart/form-data";

	/** Multi part config that uses the system temp dir. */
	private static final MultipartConfigElement MULTI_PART_CONFIG = new MultipartConfigElement(
			FileSystemUtils.TEMP_DIR_PATH, -1, -1, 1024 * 1024);

	/**
	 * Returns the multi part data of the request if the request method is POST
	 * and the content type is {@link #MULTIPART_FORMDATA_TYPE}. Otherwise an
	 * empty list is returned.
	 */
	public static PairList<String, LazyMultiPartContent> getMultipartData(
			HttpServletRequest request) throws IOException, ServiceException {
		PairList<String, LazyMultiPartContent> parameterPairList = new PairList<>();
		// startsWith rather than equals, because the header carries the boundary, e.g.
		// "multipart/form-data; boundary=xyz".
		boolean isMultipartRequest = HttpMethod.POST.is(request.getMethod())
				&& request.getContentType() != null
				&& request.getContentType().startsWith(MULTIPART_FORMDATA_TYPE);

		if (!isMultipartRequest) {
			return parameterPairList;
		}

		// Jetty reads this request attribute to parse the parts, so it must be set before getParts
		// is called.
		request.setAttribute("org.eclipse.jetty.multipartConfig",
				MULTI_PART_CONFIG);
		try {
			// Part names may repeat. Each part is kept in request order, so duplicates stay in the
			// list.
			for (Part part : request.getParts()) {
				parameterPairList.add(part.getName(), new LazyMultiPartContent(
						part));
			}
		} catch (ServletException e) {
			throw new InternalServiceException("Unable to parse the request", e);
		}

		return parameterPairList;
	}

	/** Determines the E-Tags send by the browser. */
	public static Set<String> determineBrowserEtags(HttpServletRequest request) {
		Set<String> cachedTags = new HashSet<String>();
		String ifNoneMatch = request.getHeader("If-None-Match");
		if (ifNoneMatch == null) {
			return cachedTags;
		}

		// Quotes and spaces are removed from each entry, e.g. `"abc", "def"` yields {abc, def}. A
		// header with no commas yields one entry.
		for (String part : ifNoneMatch.split(",")) {
			cachedTags.add(part.replaceAll("[\" ]+", ""));
		}
		return cachedTags;
	}

	/**
	 * Parses the accepted mime type from a 'Accept' HTTP header
	 * 
	 * @param acceptHeader
	 *            The 'Accept' HTTP header specifying the accepted mime types
	 * @return A list of accepted mime type. Is empty if no valid mime-types are
	 *         contained in the header
	 */
	public static List<EMimeType> parseAcceptHeader(String acceptHeader) {
		List<EMimeType> result = new ArrayList<EMimeType>();
		if (acceptHeader == null) {
			return result;
		}

		for (String type : acceptHeader.split(",")) {
			// Entries fromType does not recognize give null and are dropped, so an unknown header
			// yields an empty list, not an error.
			EMimeType mimeType = EMimeType.fromType(type);
			if (mimeType != null) {
				result.add(mimeType);
			}
		}
		return result;
	}

	/** Returns the content posted by a request. */
	public static String readContent(HttpServletRequest request)
			throws IOException {
		// obtain the document data
		InputStream inputStream = request.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream, getCharset(request)));
		String line;
		StringBuilder content = new StringBuilder();

		// readLine drops line terminators and each line gets "\n" back. CRLF bodies come out with
		// LF only, and a trailing "\n" is added even if the body had none.
		while ((line = reader.readLine()) != null) {
			content.append(line + "\n");
		}
		reader.close();
		return content.toString();
	}

	/**
	 * Returns the charset of the body of POST requests, if specified. UTF-8 by
	 * default
	 */
	private static String getCharset(HttpServletRequest request) {
		String charSet = request.getCharacterEncoding();
		if (charSet == null) {
			return "UTF-8";
		}
		return charSet;
	}

	/** Resolves the method string to an HTTP method. */
	public static EHttpMethod resolveMethod(String methodName)
			throws ServiceException {
		EHttpMethod method = EnumUtils.valueOf(EHttpMethod.class, methodName);
		if (method == null) {
			// 405 (Method Not Allowed) is the status sent back for a method name the enum does not
			// know.
			throw new ServiceException("Unknown HTTP method: " + methodName, 405);
		}
		return method;
	}

	/** Returns a string of a servlet query parameters. */
	public static String createParameterString(HttpServletRequest request) {
		StringBuilder message = new StringBuilder();
		Map<String, String[]> parameterMap = request.getParameterMap();
		if (!parameterMap.isEmpty()) {
			List<String> parameters = new ArrayList<String>(
					parameterMap.keySet());
			// Produces e.g. "a=[1,2] b=[x]", with values joined by commas and keys in key-set
			// order. An empty map gives "".
			for (int i = 0; i < parameters.size(); i++) {
				if (i != 0) {
					message.append(' ');
				}
				message.append(parameters.get(i)
						+ "="
						+ '['
						+ StringUtils.concat(
								parameterMap.get(parameters.get(i)), ",") + ']');
			}
		}
		return message.toString();
	}

	/** Send an error response to the client */
	public static void sendErrorResponse(HttpServletRequest request,
			HttpServletResponse response, ServiceException e)
					throws IOException {
		int code = e.getHttpResponseCode();
		HttpResult errorResult = null;
		// A 404 gets a short HTML page. Every other code gets a plain text page with request,
		// headers and stack trace.
		if (code == 404) {
			errorResult = getHttp404ErrorPage(request);
		} else {
			errorResult = getHttpExceptionPage(request, code, e);
		}
		// The status is set on the result after the page is built, so the page body never changes
		// the code sent.
		errorResult.setStatusCode(code);
		errorResult.commit(response);
	}

	/** Creates the HTML page for a 404 error. */
	private static HttpResult getHttp404ErrorPage(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();

		String requestUrl = request.getRequestURL().toString();
		String queryString = request.getQueryString();

		if (queryString != null) {
			requestUrl = requestUrl.concat("?").concat(queryString);
		}

		sb.append(
				"<div style='\"Open Sans\",\"Helvetica Neue\",Helvetica,Arial,sans-serif;'>")
				.append("<h1>We are sorry ...</h1>")
				.append(
						"<p style='font-size: 20px; line-height: 35px;'>We are sorry the page you requested: <br />")
				.append("<span style='font-weight: bold;'>")
				.append(escapeHtml(requestUrl)).append("</span>").append("<br />")
				.append("does not exist. <br />")
				.append("To report this problem, please consider submitting a support request at <br />")
				.append(
						"<a href='https://www.vendor.example/en/support/' title='Vendor Help & Support' style='color: #00f;'>Help & Support</a> ")
				.append("or send an email to <a href='mailto:support@vendor.example'>support@vendor.example</a>")
				.append("</p>").append("</div>");

		String technicalErrorMessage = sb.toString();
		return new HttpResult(EMimeType.HTML, technicalErrorMessage);
	}

	/** Escapes characters with a special meaning in HTML. */
	private static String escapeHtml(String text) {
		// "&" must be replaced first, or the "&" inside "&lt;" and the other entities would be
		// escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** Creates a plain text page describing the request and the exception. */
	private static HttpResult getHttpExceptionPage(
			HttpServletRequest request, int code, ServiceException e) {
		StringBuilder sb = new StringBuilder();
		sb.append("Request: ").append(request.getMethod()).append(" ")
				.append(request.getRequestURL()).append("?")
				.append(request.getQueryString())
				.append(StringUtils.LINE_SEPARATOR);

		sb.append("Headers:").append(StringUtils.LINE_SEPARATOR);
		for (String headerName : Collections.list(request.getHeaderNames())) {
			String headerValue = request.getHeader(headerName);
			// The name comparison ignores case, so "Authorization" in any casing has its value
			// replaced.
			if (headerName.equalsIgnoreCase("Authorization")) {
				// hides the credentials from the output
				headerValue = "<REMOVED>";
			}
			sb.append("\t").append(headerName).append(" = ").append(headerValue)
					.append(StringUtils.LINE_SEPARATOR);
		}
		sb.append(StringUtils.LINE_SEPARATOR);
		sb.append("HTTP Status Code: ").append(code).append(" ")
				.append(HttpStatus.getMessage(code))
				.append(StringUtils.LINE_SEPARATOR);
		sb.append("Exception:").append(StringUtils.LINE_SEPARATOR)
				.append(e.getMessage()).append(StringUtils.LINE_SEPARATOR);
		sb.append(StringUtils.obtainStackTrace(e));

		String technicalErrorMessage = sb.toString();
		return new HttpResult(EMimeType.PLAIN, technicalErrorMessage);
	}

	/**
	 * Converts an arbitrary string to a name that is suitable as section of a
	 * filename.
	 */
	public static String toSafeFilename(String name) {
		// \W does not match "_", so underscores survive this step. The next step collapses mixed
		// runs. Example: "a b__c.txt" becomes "a-b__c-txt", then "a-b-c-txt".
		name = name.replaceAll("\\W+", "-");
		name = name.replaceAll("[-_]+", "-");
		return name;
	}

	/**
	 * Handles the unauthenticated user. Either redirects the user to
	 * "login.html" if URL is targeted towards a page. Or gives an error page to
	 * the user.
	 */
	public static void handleUnauthenticatedUser(String originalTarget,
			HttpServletRequest request, HttpServletResponse response,
			String urlPrefix) throws UnsupportedEncodingException, IOException {
		// Only page targets ending in ".html" get a redirect. Any other target gets a 403 error
		// response.
		if (originalTarget.endsWith(".html")) {
			String target = originalTarget;
			if (request.getQueryString() != null) {
				target = target + "?" + request.getQueryString();
			}
			// The target, including its query, is URL-encoded so that it travels as one value of
			// the "target" parameter.
			String redirectUrl = "login.html?target="
					+ URLEncoder.encode(target, "UTF-8");
			HttpResult.createRedirect(redirectUrl, urlPrefix).commit(response);
		} else {
			HttpRequestUtils.sendErrorResponse(request, response,
					new ServiceException("Not authenticated!",
							HttpServletResponse.SC_FORBIDDEN));
		}

	}

	/**
	 * Method to return all the multi-part data content associated with a given
	 * parameter name.
	 * 
	 */
	public static List<LazyMultiPartContent> getMultipartDataForParameterName(
			String parameter, HttpQuery query) {
		List<LazyMultiPartContent> result = new ArrayList<LazyMultiPartContent>();
		PairList<String, LazyMultiPartContent> parameterPairList = query
				.getMultipartData();
		// Keeps the order and duplicates of the multipart data. Returns an empty list when the
		// name never occurs.
		for (int i = 0; i < parameterPairList.size(); i++) {
			String parameterName = parameterPairList.getFirst(i);
			if (parameterName.equals(parameter)) {
				result.add(parameterPairList.getSecond(i));
			}
		}

		return result;
	}

	/**
	 * Method to return the first multi-part data content associated with a
	 * given parameter name.
	 * 
	 */
	public static LazyMultiPartContent getFirstValueOfMultipartDataForParameter(
			String parameter, HttpQuery query) {
		PairList<String, LazyMultiPartContent> parameterPairList = query
				.getMultipartData();
		for (int i = 0; i < parameterPairList.size(); i++) {
			String parameterName = parameterPairList.getFirst(i);
			if (parameterName.equals(parameter)) {
				return parameterPairList.getSecond(i);
			}
		}

		// Null when no part has the given name.
		return null;
	}

	/**
	 * Returns the first multi-part value of the given parameter as string, or
	 * null if there is none.
	 */
	public static String getFirstValueOfMultipartDataForParameterAsString(
			String parameter, HttpQuery query) throws InternalServiceException {
		List<String> values = query.getMultiPartDataAsStrings(parameter);
		if (!values.isEmpty()) {
			return values.get(0);
		}
		return null;

	}

	/** Cleans the content of a HTTP post */
	public static String cleanHTTPPostContent(String content) {
		String payload = content.trim();
		// The length check keeps a lone `"` unchanged, since it both starts and ends with a quote.
		// `"abc"` becomes abc; only one quote is removed from each end.
		if (payload.startsWith("\"") && payload.endsWith("\"") && payload.length() >= 2) {
			payload = StringUtils.stripSuffix(StringUtils.stripPrefix(payload, "\""), "\"");
		}
		return payload;
	}

}
