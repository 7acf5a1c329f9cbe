package com.melnevo.core.rest.cookie;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/** Parses cookies given as configuration strings. */
public class CookieUtils {

	/**
	 * Parses cookie strings of the form {@code (<domain>:)?<name>=<value>}. Cookies without domain
	 * belong to the host of the given URI; all cookies have the root path. Blank strings are
	 * skipped.
	 *
	 * @throws IllegalArgumentException
	 *             if a cookie string has no '=' or an empty name.
	 */
	public static List<Cookie> parseCookies(URI uri, List<String> cookieStrings) {
		List<Cookie> cookies = new ArrayList<>();
		// A null list gives an empty result, not an exception.
		if (cookieStrings == null) {
			return cookies;
		}
		for (String cookieString : cookieStrings) {
			if (StringUtils.isEmpty(cookieString.trim())) {
				continue;
			}
			// The split is at the first '=', so values may contain '='. "x.org:sid=a=b" gives
			// value "a=b".
			int equalsIndex = cookieString.indexOf('=');
			if (equalsIndex < 0) {
				throw new IllegalArgumentException("Cookie must have the form (<domain>:)?<name>=<value>: " + cookieString);
			}
			String domainAndName = cookieString.substring(0, equalsIndex).trim();
			// URI.getHost() is null for URIs without a host.
			String domain = uri.getHost();
			// Only the part before '=' is searched, and the last colon wins. "host:8080:sid" gives
			// domain "host:8080" and name "sid".
			int colonIndex = domainAndName.lastIndexOf(':');
			if (colonIndex >= 0) {
				domain = domainAndName.substring(0, colonIndex).trim();
				domainAndName = domainAndName.substring(colonIndex + 1).trim();
			}
			if (domainAndName.isEmpty()) {
				throw new IllegalArgumentException("Cookie without name: " + cookieString);
			}
			cookies.add(new Cookie(domain, domainAndName, cookieString.substring(equalsIndex + 1).trim(), "/"));
		}
		return cookies;
	}
}
