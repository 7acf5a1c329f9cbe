package org.solmerio.engine.service.core;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.EByteOrderMark;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A representation of a SolmeRio related HTTP request.
 */
public class HttpQuery {

	/** The request method. */
	private final EHttpMethod method;

	/** The target URL. */
	private final String target;

	/** The request content. */
	private final String content;

	/** The request content type. */
	private final EMimeType contentType;

	/** The query parameters. */
	private final Map<String, String[]> parameters;

	/** The cookies used for this query. */
	private final Map<String, String> cookies;

	/** The accepted types of this query. */
	private final List<EMimeType> acceptedTypes;

	/** The multi-part data of this query. */
	private final PairList<String, LazyMultiPartContent> multipartData;

	/** Creates a new query. */
	public HttpQuery(EHttpMethod method, String target, String content, EMimeType contentType,
			Map<String, String[]> parameters, PairList<String, LazyMultiPartContent> multipartData, List<EMimeType> acceptedTypes) {
		// Without cookies, getCookieValue returns null for every name.
		this(method, target, content, contentType, parameters, multipartData, acceptedTypes, null);
	}

	/** Creates a new query. */
	public HttpQuery(EHttpMethod method, String target, String content, EMimeType contentType,
			Map<String, String[]> parameters, PairList<String, LazyMultiPartContent> multipartData, List<EMimeType> acceptedTypes,
			Map<String, String> cookies) {
		this.method = method;
		this.target = target;
		this.content = content;
		this.contentType = contentType;
		this.parameters = parameters;
		this.multipartData = multipartData;
		this.acceptedTypes = acceptedTypes;
		this.cookies = cookies;
	}

	/** The method. */
	public EHttpMethod getMethod() {
		return method;
	}

	/** The target URL. */
	public String getTarget() {
		return target;
	}

	/**
	 * Tells whether the query prefers a JSON answer i.e. the accepted mime types
	 * include JSON.
	 */
	public boolean isJSONQuery() {
		// This is true if JSON appears anywhere in the accepted list, whatever its position.
		return getAcceptedTypes().contains(EMimeType.JSON);
	}

	/** The request content. */
	public String getContent() {
		return content;
	}

	/** The request content type. */
	public EMimeType getContentType() {
		return contentType;
	}

	/** The query parameters. */
	public Map<String, String[]> getParameters() {
		return parameters;
	}

	/**
	 * Returns a list with LazyMultiPartContent elements.
	 */
	public PairList<String, LazyMultiPartContent> getMultipartData() {
		return multipartData;
	}

	/** Returns a list of all multi-part contents matching a certain parameter key as string list. */
	public List<String> getMultiPartDataAsStrings(String parameter) throws InternalServiceException {
		List<String> result = new ArrayList<>();
		// Each matching part is loaded fully into memory as a byte array.
		for (LazyMultiPartContent content : getMultiPartData(parameter)) {
			byte[] data = content.asByteArray();
			EByteOrderMark bom = EByteOrderMark.determineBOM(data);

			if (bom == null) {
				result.add(StringUtils.bytesToString(data));
			} else {
				result.add(new String(data, Charset.forName(bom.getEncoding())));
			}
		}
		return result;
	}

	/** Returns a list of all multi-part contents matching a certain parameter key. */
	public List<LazyMultiPartContent> getMultiPartData(String parameter) {
		// The name must be non-null. All parts with that name are kept in their original order,
		// and an empty list is returned if none match.
		return getMultipartData().stream().filter(data -> parameter.equals(data.getFirst())).map(Pair::getSecond)
				.collect(Collectors.toList());
	}

	/** Gets the cookie with the given name. Returns null if no cookie with that name exists. */
	public String getCookieValue(String name) {
		// Queries built with the constructor that takes no cookies have a null map here.
		if (cookies == null) {
			return null;
		}
		return cookies.get(name);
	}

	/** Gets the accepted mime types of this query. */
	public List<EMimeType> getAcceptedTypes() {
		return acceptedTypes;
	}

	/** Gets the string value of the parameter with the given key. */
	public String getStringParameter(String name) {
		// A missing parameter, or one with no values, yields null.
		return getParsedParameter(name, null, Function.identity());
	}

	/**
	 * Gets the string value of the parameter with the given key, or the given
	 * default value if the parameter is not present.
	 */
	public String getStringParameter(String name, String defaultValue) {
		// The default applies only when the parameter is absent; an empty string value is returned
		// as is.
		return StringUtils.defaultIfNull(getStringParameter(name), defaultValue);
	}

	/** Gets the boolean value of the parameter with the given key. */
	public boolean getBooleanParameter(String name) {
		// This never throws. An absent parameter, or any value other than "true" in any letter
		// case, gives false.
		return getParsedParameter(name, false, Boolean::parseBoolean);
	}

	/** Gets the long value of the parameter with the given key. */
	public long getLongParameter(String name, long defaultValue) throws BadRequestException {
		try {
			// The default is returned without parsing. A present but malformed value becomes a
			// BadRequestException.
			return getParsedParameter(name, defaultValue, Long::parseLong);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid long parameter value: " + e.getMessage());
		}
	}

	/** Gets the double value of the parameter with the given key. */
	public double getDoubleParameter(String name, double defaultValue) throws BadRequestException {
		try {
			return getParsedParameter(name, defaultValue, Double::parseDouble);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid double parameter value: " + e.getMessage());
		}
	}

	/**
	 * For the parameter with the given name, returns its first string value
	 * converted to the result type by applying 'converterFunction'
	 */
	private <T> T getParsedParameter(String name, T defaultValue, Function<String, T> converterFunction) {
		// Only the first value counts, so for a name sent twice the later values are ignored.
		String[] values = parameters.get(name);
		if (values == null || values.length == 0) {
			return defaultValue;
		}
		return converterFunction.apply(values[0]);
	}

	/**
	 * Gets the double list value of the parameter with the given key. If the
	 * parameter is not set, null is returned. If the list is no list of Doubles,
	 * an exception is thrown.
	 */
	public List<Double> getDoubleListParameter(String name) throws ServiceException {
		return getNumberListParameter(name, Double::parseDouble);
	}

	/**
	 * Parses the parameter with given name as a comma separated number list and returns the result. For
	 * parameters not supplied, null is returned. Otherwise the parsed list or an exception is returned.
	 */
	private <N extends Number> List<N> getNumberListParameter(String name, Function<String, N> mapper) throws BadRequestException {
		// Example: "1,2,3" gives [1, 2, 3]. Integer.parseInt rejects "1, 2" because of the space,
		// while Double.parseDouble accepts it.
		List<String> stringValues = splitCommaSeparatedParameter(name);
		if (stringValues == null) {
			return null;
		}

		try {
			return CollectionUtils.map(stringValues, mapper);
		} catch (NumberFormatException e) {
			// This turns a malformed element into a client error instead of an internal failure.
			throw new BadRequestException("Invalid parameter value for " + name, e);
		}
	}

	/**
	 * Gets the string list value of the parameter with the given key.
	 * 
	 * @see #getDoubleListParameter(String)
	 */
	public List<String> getStringListParameter(String name) {
		return splitCommaSeparatedParameter(name);
	}

	/** Splits the string value for the given parameter name, null if parameter is missing */
	private List<String> splitCommaSeparatedParameter(String name) {
		String[] values = parameters.get(name);
		if (values == null || values.length == 0) {
			return null;
		}

		String valuesAsString = values[0];
		// String.split drops trailing empty parts: "a,b," gives [a, b], "a,,b" gives [a, "", b],
		// and "" gives [""]. Arrays.asList returns a fixed-size list.
		return Arrays.asList(valuesAsString.split(","));
	}

	/**
	 * Checks that a value for the given parameter exists. If this is not the case, an
	 * appropriate exception is thrown and reported to the client.
	 */
	public void requireParameter(String name) throws BadRequestException {
		// An empty values array counts as missing, which matches getParsedParameter. An empty
		// string value counts as present.
		String[] values = parameters.get(name);
		if (values != null && values.length != 0) {
			return;
		}
		throw new BadRequestException("Missing value for parameter " + name);
	}

	/**
	 * Gets the list of integers for the parameter with the given key.
	 * 
	 * @see #getDoubleListParameter(String)
	 */
	public List<Integer> getIntegerListParameter(String name) throws ServiceException {
		return getNumberListParameter(name, Integer::parseInt);
	}

	/** Gets the int value of the parameter with the given key. */
	public int getIntParameter(String name, int defaultValue) throws BadRequestException {
		String[] values = parameters.get(name);
		if (values == null || values.length == 0) {
			return defaultValue;
		}
		try {
			// Values outside the int range also throw NumberFormatException and are reported as a
			// bad request.
			return Integer.parseInt(values[0]);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid long parameter value for " + name + ": " + values[0]);
		}
	}

	/**
	 * Checks that the method of this queries is one of the provided methods. If
	 * this is not the case, an appropriate exception is thrown and reported to the
	 * client.
	 */
	public void checkMethod(EHttpMethod... supportedMethods) throws ServiceException {
		// If no methods are passed, this always throws.
		for (EHttpMethod method : supportedMethods) {
			if (method == this.method) {
				return;
			}
		}
		throw new MethodNotSupportedException(this);
	}

	/**
	 * Checks that the content type of this queries is one of the provided types. If
	 * this is not the case, an appropriate exception is thrown and reported to the
	 * client.
	 */
	public void checkContentType(EMimeType... contentTypes) throws ServiceException {
		// A missing content type is rejected with 415 before the allowed types are looked at.
		if (this.contentType == null) {
			throw new ServiceException("No content type specified.", 415);
		}
		for (EMimeType contentType : contentTypes) {
			if (this.contentType == contentType) {
				return;
			}
		}
		throw new ServiceException("Unsupported content type: " + this.contentType, 415);
	}

	/**
	 * Returns a String with request content.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(method + " " + target + StringUtils.LINE_SEPARATOR);
		// The parameter map must be non-null here. A null content is appended as the text "null".
		for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
			builder
					.append(entry.getKey() + ": " + StringUtils.concat(entry.getValue(), ", ") + StringUtils.LINE_SEPARATOR);
		}
		builder.append("---" + StringUtils.LINE_SEPARATOR);
		builder.append(content);
		return builder.toString();
	}
}
