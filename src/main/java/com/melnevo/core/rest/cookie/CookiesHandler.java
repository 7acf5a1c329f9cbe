package com.melnevo.core.rest.cookie;

import java.net.URI;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/** Provides configured cookies for the Apache HTTP client. */
public class CookiesHandler {

	/** Returns a cookie store holding the parsed cookie strings (see {@link CookieUtils#parseCookies(URI, List)}). */
	public static CookieStore getCookieStore(URI uri, List<String> cookieStrings) {
		BasicCookieStore cookieStore = new BasicCookieStore();
		// Parse errors propagate, so no store is returned for invalid cookie strings.
		for (Cookie cookie : CookieUtils.parseCookies(uri, cookieStrings)) {
			BasicClientCookie clientCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
			// The domain and path are copied so the client sends each cookie only with requests to
			// matching hosts and paths.
			clientCookie.setDomain(cookie.getDomain());
			clientCookie.setPath(cookie.getPath());
			cookieStore.addCookie(clientCookie);
		}
		return cookieStore;
	}
}
