package org.solmerio.engine.service.shared.client;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for calls on the Melnevo services.
 */
public class ServiceClientUtils {

	/** Interceptor for mocking. */
	@FunctionalInterface
	public interface IRequestExecutionInterceptor {

		/**
		 * Intercept the request execution. The method should return an instance of
		 * {@code type} that would be returned from sending a request via the execute
		 * method.
		 */
		Object handleRequest(HttpRequestBase request, Class<?> type);
	}

	/** Interceptor to stub calls from external clients. */
	private static IRequestExecutionInterceptor interceptor;

	/**
	 * Simple GET call that uses the given options.
	 * 
	 * @param serviceName
	 *            The name of the web service to call on the Melnevo server, e.g.
	 *            'baselines' -> .../p/<project>/baselines/...
	 * @param resultClass
	 *            The class of the data object being returned.
	 * @param projectName
	 *            The name of the project.
	 * @param serverDetails
	 *            Connection details for the server.
	 * @param params
	 *            Optional tuples of parameter name and value. Will be translated
	 *            into GET options of the form ...?name=value&...
	 */
	public static <T> T simpleGetCall(String serviceName, Class<T> resultClass, String projectName,
			ServerDetails serverDetails, Pair<?, ?>... params) throws ServiceCallException {
		// A new client for every call, with its own credentials and timeouts.
		DefaultHttpClient httpClient = getHttpClient(serverDetails);
		ListMap<String, String> optsNew = null;
		// With no params the option map stays null and no query string is appended.
		if (params.length > 0) {
			optsNew = new ListMap<String, String>();
			for (Pair<?, ?> tuple : params) {
				// toString is called on both parts, so a pair holding null throws
				// NullPointerException.
				optsNew.add(tuple.getFirst().toString(), tuple.getSecond().toString());
			}
		}
		StringBuffer uriBuilder = new StringBuffer(getServiceUrl(serverDetails, projectName, serviceName))
				.append(createOptionString(optsNew));
		HttpGet httpGet = new HttpGet(uriBuilder.toString());
		return executeRequest(httpClient, httpGet, resultClass);
	}

	/**
	 * Make a HTTP GET service call with a uniform path and a set of options, each
	 * of which is set to {@code true}. The service name is mapped to a web service
	 * on the Melnevo server. The path and options are directly concatenated to
	 * the service name.
	 */
	public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, String uniformPath,
			String projectName, ServerDetails serverDetails, String... options) throws ServiceCallException {

		ListMap<String, String> optsNew = null;
		if (options.length > 0) {
			optsNew = new ListMap<>();
			for (String option : options) {
				// Every option is sent as name=true.
				optsNew.add(option, Boolean.TRUE.toString());
			}
		}
		return uniformPathGetCall(serviceName, resultClass, uniformPath, projectName, serverDetails, optsNew);
	}

	/**
	 * Make a HTTP GET service call with a uniform path and a set of string options.
	 * The service name is mapped to a web service on the Melnevo server. The path
	 * and options are directly concatenated to the service name.
	 */
	public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, String uniformPath,
			String projectName, ServerDetails serverDetails, ListMap<String, String> options)
			throws ServiceCallException {
		DefaultHttpClient httpClient = getHttpClient(serverDetails);
		StringBuffer uriBuilder = new StringBuffer(getServiceUrl(serverDetails, projectName, serviceName))
				.append(encodeUniformPath(uniformPath)).append(createOptionString(options));
		HttpGet httpGet = new HttpGet(uriBuilder.toString());
		return executeRequest(httpClient, httpGet, resultClass);
	}

	/**
	 * Creates an option string that can be appended to a service URL from
	 * alternating parameter names and values.
	 */
	public static String createOptionString(String... elements) {
		// An odd count is rejected, because every name needs a value.
		CCSMAssert.isTrue(elements.length % 2 == 0, "Expecting even number of arguments.");

		ListMap<String, String> options = new ListMap<>();
		for (int i = 0; i < elements.length; i += 2) {
			options.add(elements[i], elements[i + 1]);
		}
		return createOptionString(options);
	}

	/** @see #createOptionString(String...) */
	public static String createOptionString(ListMap<String, String> options) {
		StringBuilder url = new StringBuilder();
		// Null options give an empty string.
		if (options != null) {
			String prefix = "?";
			for (String option : options.getKeys()) {
				// A key with several values is repeated, as in "?t=1&t=2". Only the values are
				// encoded, not the keys.
				List<String> itemList = options.getCollection(option);
				for (String item : itemList) {
					item = ServiceUtils.encodeURL(item);
					url.append(prefix).append(option).append('=').append(item);
					prefix = "&";
				}
			}
		}
		return url.toString();
	}

	/** Make DELETE service call. */
	public static <T> T uniformPathDeleteCall(String serviceName, Class<T> resultClass, String uniformPath,
			String projectName, ServerDetails serverDetails) throws ServiceCallException {

		HttpDelete request = new HttpDelete(
				getServiceUrl(serverDetails, projectName, serviceName) + encodeUniformPath(uniformPath));
		return executeRequest(getHttpClient(serverDetails), request, resultClass);
	}

	/**
	 * Returns a preconfigured HTTP Client to allow interaction with web services.
	 * 
	 * @param serverDetails
	 *            the server details containing the credentials and the timeout
	 * @return the client
	 * @throws ServiceCallException
	 *             If the client could not be created.
	 */
	public static DefaultHttpClient getHttpClient(ServerDetails serverDetails) throws ServiceCallException {
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			configureClientConnectionManager(client.getConnectionManager());
			HttpParams params = client.getParams();
			// The same timeout serves as connect and socket timeout, converted from seconds to
			// milliseconds.
			HttpConnectionParams.setConnectionTimeout(params, serverDetails.getTimeoutSeconds() * 1000);
			HttpConnectionParams.setSoTimeout(params, serverDetails.getTimeoutSeconds() * 1000);
			// The credentials apply to any host, port and realm.
			client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
					serverDetails.getUsername(), serverDetails.getPassword()));
			return client;
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			throw new ServiceCallException("Error creating HTTP client: " + e.getMessage(), e);
		}
	}

	/**
	 * Sets the {@link SSLSocketFactory} for the connection manager, verifying
	 * server certificates with the default SSL context (which trusts all
	 * certificates only where certificate validation is disabled by setting).
	 */
	protected static void configureClientConnectionManager(ClientConnectionManager clientConnectionManager)
			throws NoSuchAlgorithmException, KeyManagementException {
		// The JVM's default SSL context decides which server certificates are accepted.
		SSLContext sslContext = SSLContext.getDefault();

		SSLSocketFactory factory = new SSLSocketFactory(sslContext);
		Scheme scheme = new Scheme("https", 443, factory);
		clientConnectionManager.getSchemeRegistry().register(scheme);
	}

	/**
	 * Returns the URL string that can be used for constructing REST service calls.
	 */
	public static String getServiceUrl(ServerDetails serverDetails, String projectName, String serviceName) {
		String url = ServiceUtils.padSlash(serverDetails.getUrl());
		if (projectName != null) {
			// The project name is inserted without URL encoding.
			url += "p/" + projectName + "/";
		}
		url = ServiceUtils.padSlash(url);
		url += serviceName;
		url = ServiceUtils.padSlash(url);
		return url;
	}

	/**
	 * Creates the options holding the given commit, or returns {@code null} if no
	 * commit is given.
	 */
	static ListMap<String, String> createCommitDescriptorOption(CommitDescriptor commitDescriptor) {
		ListMap<String, String> options = null;
		if (commitDescriptor != null) {
			options = new ListMap<>();
			// A non-null commit is sent as parameter "t". A null commit gives null options, and so
			// no query string.
			options.add("t", commitDescriptor.toServiceCallFormat());
		}
		return options;
	}

	/** Creates a PUT for the given data and URL. */
	static HttpPut createPut(String url, Object data) {
		return completePutOrPost(data, new HttpPut(url));
	}

	/**
	 * Creates a HTTP POST with the serialized content given in {@code data}. If
	 * {@code data} is a {@link String}, it will be put as-is to the POST body.
	 * Otherwise, the object will be serialized to XML and that will then be placed
	 * in the POST body.
	 */
	public static HttpPost createPost(String url, Object data) {
		HttpPost httpPost = new HttpPost(url);
		return completePutOrPost(data, httpPost);
	}

	/** Add all data (including headers) to the given PUT or POST. */
	static <T extends HttpEntityEnclosingRequest> T completePutOrPost(Object data, T putOrPost) {
		// We tell the server, which kind of data we want back.
		putOrPost.setHeader("Accept", EMimeType.XML.getType() + "," + EMimeType.PLAIN.getType());

		// By setting a ByteArrayEntity, we ensure the correct
		// transmission of UTF-8.
		if (data instanceof String) {
			// Strings are sent unchanged as text/plain. Any other object, including null, is
			// serialized to XML.
			putOrPost.setHeader("Content-type", EMimeType.PLAIN.getType());
			putOrPost.setEntity(new ByteArrayEntity(StringUtils.stringToBytes((String) data)));
		} else {
			putOrPost.setHeader("Content-type", EMimeType.XML.getType());
			putOrPost.setEntity(
					new ByteArrayEntity(StringUtils.stringToBytes(XmlSerializationUtils.serializeToXML(data))));
		}
		return putOrPost;
	}

	/**
	 * URL encodes each token of the path separately, keeping a leading slash.
	 */
	static String encodeUniformPath(String pathInRepository) {
		// The leading slash is recorded before splitting and re-added after joining, so the result
		// keeps it.
		boolean hasLeadingSlash = pathInRepository.startsWith("/");
		String[] tokens = UniformPathUtils.splitPath(pathInRepository);

		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = ServiceUtils.encodeURL(tokens[i]);
		}
		if (hasLeadingSlash) {
			return "/" + UniformPathUtils.concatenate(tokens);
		}
		return UniformPathUtils.concatenate(tokens);
	}

	/**
	 * Executes a particular HTTP request with a client. It also sets an Accept
	 * header to accept XML.
	 * 
	 * @param client
	 *            The http client that will be used for the execution of the http
	 *            request.
	 * @param request
	 *            The http request, which should be executed.
	 * @param valueClass
	 *            The type of the value which is expected to be returned. This class
	 *            object is used for the deserialization.
	 * @return an object of type <code>valueClass</code>, or <code>null</code> if
	 *         the resource was not found.
	 */
	public static <T> T executeRequest(DefaultHttpClient client, HttpRequestBase request, Class<T> valueClass)
			throws ServiceCallException {

		// The interceptor is consumed by the first request and then cleared. That request is not
		// sent, and no Accept header or authentication is applied to it.
		if (interceptor != null) {
			IRequestExecutionInterceptor interceptorCopy = interceptor;
			interceptor = null;
			return (T) interceptorCopy.handleRequest(request, valueClass);
		}

		// setHeader replaces any Accept header set earlier, such as the one from
		// completePutOrPost.
		request.setHeader("Accept", EMimeType.XML.getType());

		HttpResponse response;
		try {
			// The preemptive context sends the credentials with the first request, not only after
			// a 401 challenge.
			response = client.execute(request, createPreemptiveAuthContext(request));

			int statusCode = response.getStatusLine().getStatusCode();
			switch (statusCode) {
			// String and byte[] results are returned raw. Every other type is read as XML.
			case HttpStatus.SC_OK:
				// The call was successful. Deserialize the content.
				if (valueClass == String.class) {
					// If we want a string, directly extract the raw result and do not
					// interpret it as a serialized object.
					return (T) EntityUtils.toString(response.getEntity());
				} else if (valueClass == byte[].class) {
					// Directly return byte array
					return (T) EntityUtils.toByteArray(response.getEntity());
				} else {
					return XmlSerializationUtils
							.deserializeFromXML(EntityUtils.toString(response.getEntity()), valueClass);
				}

			// 404 becomes null, which is how "not found" reaches the callers.
			case HttpStatus.SC_NOT_FOUND:
				// A resource could not be found. That is a valid result which can happen in
				// practical usage
				return null;

			// Every other status, including 2xx codes such as 201 or 204, throws.
			default:
				// something went wrong. Throw an exception
				throw new ServiceCallException("Service returned with status code " + response.getStatusLine()
						.getStatusCode() + ". " + response.getStatusLine().getReasonPhrase() + "\n" + EntityUtils
								.toString(response.getEntity()));
			}
		} catch (IOException | IllegalArgumentException e) {
			// XML read failures from deserializeFromXML are IOExceptions, so they also end up
			// here.
			throw new ServiceCallException("Service call failed:" + e.getMessage(), e);
		}
	}

	/**
	 * Sets the {@link IRequestExecutionInterceptor}. It will only be called once
	 * for one request and then set automatically to {@code null}
	 */
	public static void setRequestExecutionInterceptor(IRequestExecutionInterceptor interceptor) {
		// Static, so it affects the next request made anywhere in the JVM.
		ServiceClientUtils.interceptor = interceptor;
	}

	/** Add preemptive basic authentication to given request. */
	public static BasicHttpContext createPreemptiveAuthContext(HttpRequestBase request) {
		URI uri = request.getURI();
		AuthCache authCache = new BasicAuthCache();
		BasicScheme basicAuth = new BasicScheme();
		// Basic auth is cached for this host, port and scheme. A URL without a port yields port
		// -1.
		authCache.put(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), basicAuth);
		BasicHttpContext localcontext = new BasicHttpContext();
		localcontext.setAttribute(ClientContext.AUTH_CACHE, authCache);
		return localcontext;
	}

	/**
	 * Creates a multipart entity for posting.
	 *
	 * @param parameterName
	 *            The name of the parameter to put in the entity
	 * @param files
	 *            The list of files which should be included in this multipart
	 *            entity
	 * @return A multipart entity which can be posted to an URL
	 */
	public static MultipartEntity createMultiPartEntity(String parameterName, List<File> files) {
		MultipartEntity entity = new MultipartEntity();

		for (File file : files) {
			// Every file is sent as octet-stream under the same parameter name. An empty list
			// gives an entity with no parts.
			FileBody fileBody = new FileBody(file, EMimeType.OCTET_STREAM.getType());
			entity.addPart(new FormBodyPart(parameterName, fileBody));
		}

		return entity;
	}
}
