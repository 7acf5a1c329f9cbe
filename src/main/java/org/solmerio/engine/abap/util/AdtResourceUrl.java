package org.solmerio.engine.abap.util;

import java.net.URI;

/**
 * A link opening a resource of an ABAP system in the ABAP Development Tools (ADT), e.g.
 * {@code adt://SID/sap/bc/adt/oo/classes/zcl_foo/source/main}.
 */
public class AdtResourceUrl {

	/** The system id. */
	private final String systemId;

	/** The ADT resource path, starting with "/sap/bc/adt/". */
	private final String resourcePath;

	/** Constructor. */
	public AdtResourceUrl(String systemId, String resourcePath) {
		this.systemId = systemId;
		this.resourcePath = resourcePath;
	}

	/** Returns the URI of the link. */
	public URI getUri() {
		return URI.create("adt://" + systemId + resourcePath);
	}
}
