package com.melnevo.core.rest;

import com.melnevo.core.rest.cookie.CookiesHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

/**
 * Utilities for making HTTP clients.
 */
public class HttpClientUtils {

	/**
	 * Custom SSL context set on all created client builders, if not null. It is static and thus shared by all
	 * servers.
	 */
	private static SSLContext sslContext = null;

	/** Custom hostname verifier set on all created client builders, if not null. */
	private static X509HostnameVerifier hostnameVerifier = null;

	/**
	 * Prepares the context providing authentication and possible cookies.
	 */
	public static HttpClientContext getContext(String url, String userName, String password, List<String> cookies)
			throws URISyntaxException {
		HttpClientContext context = HttpClientContext.create();
		URI uri = new URI(url);

		// Add authentication information to support connecting to a server with basic auth
		if (!userName.isEmpty() && !password.isEmpty()) {
			addBasicAuthentication(context, uri, userName, password);
		}
		// If specified, add cookie for accessing the instance
		if (cookies != null && !cookies.isEmpty()) {
			addCookies(context, uri, cookies);
		}
		return context;
	}

	/** Use given user credentials for basic authentication with the server. */
	private static void addBasicAuthentication(HttpClientContext context, URI uri, String userName, String password) {
		// Credentials are scoped to the host and port of the given URL only, so requests to other
		// hosts do not receive them.
		HttpHost targetHost = URIUtils.extractHost(uri);
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()),
				new UsernamePasswordCredentials(userName, password));
		// Putting a BasicScheme into the auth cache makes the client send credentials preemptively
		// on the first request instead of waiting for a 401 challenge.
		AuthCache authCache = new BasicAuthCache();
		BasicScheme basicAuth = new BasicScheme();
		authCache.put(targetHost, basicAuth);
		context.setCredentialsProvider(credentialsProvider);
		context.setAuthCache(authCache);
	}

	/** Set cookies in request. */
	private static void addCookies(HttpClientContext context, URI uri, List<String> cookies) {
		context.setCookieStore(CookiesHandler.getCookieStore(uri, cookies));
	}

	/** Check if we encountered an HTTP status code that indicates failure. */
	public static <T extends Exception> void checkStatusCode(StatusLine statusLine, String serverType,
			Function<String, T> exceptionFactory) throws T {
		// Only 200 counts as success; any other code, including other 2xx codes such as 201 or
		// 204, leads to an exception.
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			return;
		}

		String message;
		switch (statusLine.getStatusCode()) {
		case HttpStatus.SC_UNAUTHORIZED:
			message = "Authentication failed. Username/password incorrect?";
			break;
		case HttpStatus.SC_FORBIDDEN:
			message = "It is forbidden to gather info from the " + serverType
					+ " server. Does the user have the necessary rights to access the server?";
			break;
		case HttpStatus.SC_NOT_FOUND:
			message = "No " + serverType + " server found. Is the server URL correct?";
			break;
		default:
			message = "Unable to gather the information from the " + serverType + " server. Error code "
					+ statusLine.getStatusCode() + ".";
		}

		// The reason phrase from the server is appended to every message, e.g. "No Jira server
		// found. Is the server URL correct? (Not Found)".
		throw exceptionFactory.apply(message + " (" + statusLine.getReasonPhrase() + ")");
	}

	/**
	 * Sends a GET request to given url and provides the given context.
	 */
	public static CloseableHttpResponse executeGet(CloseableHttpClient httpclient, URIBuilder builder,
			HttpContext context) throws URISyntaxException, ClientProtocolException, IOException {
		return httpclient.execute(new HttpGet(builder.build()), context);
	}

	/**
	 * Sends a POST request to given url with given payload and provides the given context.
	 */
	public static CloseableHttpResponse executePost(CloseableHttpClient httpclient, URIBuilder builder,
			HttpContext context, String payload) throws URISyntaxException, ClientProtocolException, IOException {
		HttpPost request = new HttpPost(builder.build());
		// StringEntity is built without an explicit charset or content type here, so the library
		// defaults apply to the payload.
		request.setEntity(new StringEntity(payload));

		return httpclient.execute(request, context);
	}

	/** Creates a builder for an HTTP client. */
	public static HttpClientBuilder createHttpClientBuilder(long timeoutMilliSeconds) {
		// The cast truncates values above Integer.MAX_VALUE (about 24.8 days in milliseconds),
		// which can yield a negative or wrapped timeout.
		int timeout = (int) timeoutMilliSeconds;

		// The same timeout applies to connecting, to obtaining a pooled connection and to waiting
		// for data on the socket.
		RequestConfig.Builder requestBuilder = RequestConfig.custom()
				.setConnectTimeout(timeout).setConnectionRequestTimeout(timeout).setSocketTimeout(timeout);

		HttpClientBuilder builder = HttpClientBuilder.create()
				.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout((int) timeoutMilliSeconds).build())
				.useSystemProperties().setDefaultRequestConfig(requestBuilder.build());
		// The static SSL settings are read when a builder is created, so an overwrite affects only
		// builders created afterwards.
		if (sslContext != null) {
			builder.setSslcontext(sslContext);
		}
		if (hostnameVerifier != null) {
			builder.setHostnameVerifier(hostnameVerifier);
		}
		return builder;
	}

	/** Sets the SSL context and hostname verifier */
	public static void overwriteSslContextAndHostnameVerifier(SSLContext sslContext,
			X509HostnameVerifier hostnameVerifier) {
		// These settings are static and shared by every client builder created later; passing null
		// restores the library defaults for new builders.
		HttpClientUtils.sslContext = sslContext;
		HttpClientUtils.hostnameVerifier = hostnameVerifier;
	}
}
