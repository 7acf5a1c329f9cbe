package org.solmerio.engine.service.index;

import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Short log entry of a service call. */
public class ShortServiceLog extends ShortLogEntryBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The request target (after the URL prefix, including the project prefix). */
	private final String target;

	/** The HTTP method. */
	private final EHttpMethod httpMethod;

	/** The user who made the call. */
	private final String username;

	/** The request parameters as string. */
	private final String parameters;

	/** Constructor. */
	public ShortServiceLog(long timestamp, String target, EHttpMethod httpMethod, String username, String parameters,
			int errorCount, int warningCount) {
		// Timestamp and the error and warning counts are held by the base class; this class adds
		// only the request data.
		super(timestamp, errorCount, warningCount);
		this.target = target;
		this.httpMethod = httpMethod;
		this.username = username;
		// All fields are final and set only here. Changing them changes the serialized form while
		// serialVersionUID stays 1.
		this.parameters = parameters;
	}

	/** Returns the request target. */
	public String getTarget() {
		return target;
	}

	/** Returns the HTTP method. */
	public EHttpMethod getHttpMethod() {
		return httpMethod;
	}

	/** Returns the user who made the call. */
	public String getUsername() {
		return username;
	}

	/** Returns the request parameters as string. */
	public String getParameters() {
		return parameters;
	}
}
