package com.melnevo.index.utils;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.melnevo.core.rest.cookie.CookieUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jetty.http.HttpHeader;

/** Various util methods used when setting up an okhttp client. */
public class RestClientUtils {

	/** Name of the read timeout parameter in the service config. */
	public static final String READ_TIMEOUT_PARAMETER_NAME = "read";

	/** Name of the timeout (i.e. read timeout) attribute of a service parameter. */
	public static final String READ_TIMEOUT_ATTRIBUTE_NAME = "timeout";

	/** Display name of the authentication mode. */
	public static final String AUTHENTICATION_MODE_NAME = "Authentication Mode";

	/** Name of the authentication mode parameter in the service config. */
	public static final String AUTHENTICATION_MODE_PARAMETER_NAME = "authentication";

	/** Name of the authentication mode attribute of a service parameter. */
	public static final String AUTHENTICATION_MODE_ATTRIBUTE_NAME = "mode";

	/** Creates a cookie jar based on the given cookie list. */
	public static CookieJar createCookieJar(List<Cookie> cookies) {
		return new CookieJar() {
			@Override
			public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
				// we do not save cookies here!
			}

			@Override
			public List<Cookie> loadForRequest(HttpUrl url) {
				// we set cookies for all calls deeper into that domain!
				return CollectionUtils.filter(cookies, cookie -> url.uri().getHost().contains(cookie.domain()));
			}
		};
	}

	/** Converts an restlib cookie to an okhttp cookie. */
	public static Cookie convertToOkHttp(com.melnevo.core.rest.cookie.Cookie restLibCookie) {
		return new Cookie.Builder().domain(restLibCookie.getDomain()).name(restLibCookie.getName())
				.value(restLibCookie.getValue()).path(restLibCookie.getPath()).build();
	}

	/**
	 * Creates a new {@link OkHttpClient} pre-configured with the cookies and read timeout specified in the connection
	 * details.
	 */
	public static OkHttpClient createHttpClient(String url, String userName, String password, List<String> cookies,
			int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode, Interceptor... interceptors)
			throws URISyntaxException {
		// The URL is parsed as a URI first, so a malformed URL throws URISyntaxException before
		// any client is built.
		List<com.melnevo.core.rest.cookie.Cookie> parsedCookies = CookieUtils.parseCookies(new URI(url), cookies);
		CookieJar cookieJar = createCookieJar(
				CollectionUtils.map(parsedCookies, RestClientUtils::convertToOkHttp));

		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().cookieJar(cookieJar)
				.readTimeout(readTimeoutSeconds, TimeUnit.SECONDS);

		// The authentication interceptor is added before the caller's interceptors, so those
		// interceptors see requests that already carry the auth header in basic mode.
		addAuthenticationInterceptor(userName, password, authenticationMode, clientBuilder);
		for (Interceptor interceptor : interceptors) {
			clientBuilder.addInterceptor(interceptor);
		}

		return clientBuilder.build();
	}

	/** Adds an authentication interceptor based on the given authentication mode. */
	private static void addAuthenticationInterceptor(String userName, String password,
			ERestClientAuthenticationMode authenticationMode, OkHttpClient.Builder clientBuilder) {
		// A null mode throws NullPointerException from the switch; any mode other than BASIC or
		// DIGEST throws IllegalArgumentException.
		switch (authenticationMode) {
		case BASIC:
			clientBuilder.addInterceptor(createAuthenticatingBasicInterceptor(userName, password));
			break;
		case DIGEST:
			// The same cache map is shared by the authenticator decorator and the interceptor,
			// letting later requests reuse a digest challenge without another round trip.
			final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
			Credentials credentials = new Credentials(userName, password);
			Authenticator authenticator = new DigestAuthenticator(credentials);
			clientBuilder
					.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
					.addInterceptor(new AuthenticationCacheInterceptor(authCache));
			break;
		default:
			throw new IllegalArgumentException(
					"This method only supports creating authenticators in basic or digest mode");
		}
	}

	/** Creates an authenticating basic interceptor. */
	public static Interceptor createAuthenticatingBasicInterceptor(String userName, String password) {
		return new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				// The header is rebuilt for every request; getBytes uses the platform default
				// charset, so non-ASCII credentials depend on that charset.
				String base64AuthInfo = Base64.getEncoder().encodeToString((userName + ":" + password).getBytes());
				Request newRequest = chain.request().newBuilder()
						.addHeader(HttpHeader.AUTHORIZATION.toString(), "Basic " + base64AuthInfo).build();
				return chain.proceed(newRequest);
			}
		};
	}

	/** Throws a {@link SolmeRioException} with detailed output from the error body. */
	public static void throwErrorOnUnsuccessfulResponse(retrofit2.Response<?> response, String target)
			throws SolmeRioException {
		if (!response.isSuccessful()) {
			String message = "An error occurred while trying to access " + target + "! HTTP Status Code "
					+ response.code();
			try {
				// The error body is appended when it can be read; a read failure still throws with
				// the status code alone.
				String errorBody = response.errorBody().string();
				message += "\nError body:\n" + errorBody;
			} catch (IOException e) {
				/* ignore, we already have enough information to report */
			}
			throw new SolmeRioException(message);
		}
	}
}
