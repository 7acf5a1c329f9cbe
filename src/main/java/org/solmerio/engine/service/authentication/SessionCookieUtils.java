package org.solmerio.engine.service.authentication;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.string.StringUtils;

/** Reading and writing of the session cookie. */
/* package */ class SessionCookieUtils {

	/** Base name of the session cookie. */
	private static final String SESSION_COOKIE_BASE_NAME = "melnevo-session";

	/** Suffix of the cookie name (keeps instances on different ports apart). */
	private static String sessionCookieSuffix = "";

	/** Sets the suffix of the cookie name. */
	public static void setSessionCookieSuffix(String suffix) {
		// Static and shared by every caller; changing it after cookies were issued means cookies
		// under the old name are no longer found.
		sessionCookieSuffix = suffix;
	}

	/** Returns the name of the session cookie. */
	public static String getSessionCookieName() {
		return SESSION_COOKIE_BASE_NAME + sessionCookieSuffix;
	}

	/** Returns the value of the session cookie of the request or null. */
	public static String getSessionCookieValue(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			if (getSessionCookieName().equals(cookie.getName())) {
				// If the client sends several cookies of that name, the first one wins.
				return cookie.getValue();
			}
		}
		return null;
	}

	/** Sets the session cookie; without expiration date it is a browser session cookie. */
	public static void setSessionCookieHeader(HttpResult result, ISolmeRioServiceInfo serviceInfo, String token,
			ZonedDateTime expirationDate) {
		setSessionCookieHeader(result, serviceInfo.getServerConfiguration().getUrlPrefix(), token, expirationDate);
	}

	/** Sets the session cookie for the given URL prefix. */
	public static void setSessionCookieHeader(HttpResult result, String urlPrefix, String token,
			ZonedDateTime expirationDate) {
		String cookie = getSessionCookieName() + "=" + token + "; Path=" + createPath(urlPrefix)
				+ "; HttpOnly; SameSite=Lax";
		if (expirationDate != null) {
			cookie += "; Expires=" + DateTimeFormatter.RFC_1123_DATE_TIME.format(expirationDate);
		}
		result.addCustomHeader("Set-Cookie", cookie);
	}

	/** Makes the client delete the session cookie. */
	public static void setSessionCookieRemovalHeader(HttpResult result, ISolmeRioServiceInfo serviceInfo) {
		result.addCustomHeader("Set-Cookie", getSessionCookieName() + "=; Path="
				+ createPath(serviceInfo.getServerConfiguration().getUrlPrefix()) + "; HttpOnly; Max-Age=0");
	}

	/** Creates the cookie path from the URL prefix, e.g. "/" or "/foo/". */
	private static String createPath(String urlPrefix) {
		// Examples: null, "" or "/" give "/"; "foo" and "/foo/" give "/foo/".
		String prefix = StringUtils.stripSuffix(StringUtils.stripPrefix(StringUtils.defaultIfNull(urlPrefix, ""),
				"/"), "/");
		if (prefix.isEmpty()) {
			return "/";
		}
		return "/" + prefix + "/";
	}
}
