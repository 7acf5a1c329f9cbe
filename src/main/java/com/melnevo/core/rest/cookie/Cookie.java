package com.melnevo.core.rest.cookie;

/** A cookie configured for requests to a server, independent of any HTTP library. */
public class Cookie {

	/** The domain the cookie is sent to. */
	private final String domain;

	/** The cookie name. */
	private final String name;

	/** The cookie value. */
	private final String value;

	/** The path the cookie is sent to. */
	private final String path;

	/** Constructor. */
	public Cookie(String domain, String name, String value, String path) {
		// The values are stored as given, with no checks. CookieUtils rejects empty names before
		// building one.
		this.domain = domain;
		this.name = name;
		this.value = value;
		this.path = path;
	}

	/** Returns the domain. */
	public String getDomain() {
		return domain;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the value. */
	public String getValue() {
		return value;
	}

	/** Returns the path. */
	public String getPath() {
		return path;
	}
}
