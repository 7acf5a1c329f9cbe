package org.solmerio.engine.service.doc;

/** The scope under which a service is registered. */
public enum ESolmeRioServiceScope {

	/** Service reachable directly under the server root. */
	GLOBAL,

	/** Service reachable below the project prefix p/&lt;project&gt;/. */
	PROJECT
}
