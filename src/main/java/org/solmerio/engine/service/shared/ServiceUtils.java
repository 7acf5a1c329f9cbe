package org.solmerio.engine.service.shared;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Utility methods shared by services and service clients. */
public class ServiceUtils {

	/** Appends a slash to the URL unless it already ends with one. */
	public static String padSlash(String url) {
		// Idempotent: a URL that already ends with "/" is returned unchanged.
		if (url.endsWith("/")) {
			return url;
		}
		return url + "/";
	}

	/** URL-encodes the given text (UTF-8); spaces become "%20". */
	public static String encodeURL(String text) {
		try {
			// URLEncoder turns spaces into "+", which is replaced by "%20" so the result also
			// works in path segments. A literal "+" is already "%2B", so "a b+c" gives
			// "a%20b%2Bc".
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError("UTF-8 is always supported", e);
		}
	}
}
