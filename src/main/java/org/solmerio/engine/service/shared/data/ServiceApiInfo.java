package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

/** Information about the service API of the server. */
public class ServiceApiInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The current API version. */
	private final int apiVersion;

	/** The oldest API version still supported. */
	private final int minSupportedApiVersion;

	/** The URL to contact the administrator. */
	private final String adminContactUrl;

	/** Constructor. */
	public ServiceApiInfo(int apiVersion, int minSupportedApiVersion, String adminContactUrl) {
		// Both versions are stored as passed; with 5 and 2, clients on versions 2 through 5 fall
		// in the supported range.
		this.apiVersion = apiVersion;
		this.minSupportedApiVersion = minSupportedApiVersion;
		this.adminContactUrl = adminContactUrl;
	}
}
