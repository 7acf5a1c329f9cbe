package org.solmerio.engine.service.doc;

/** The kind of a service, used for documentation and API listings. */
public enum ESolmeRioServiceType {

	/** Part of the public REST API. */
	CORE,

	/** Used by the web user interface only. */
	WEB_UI,

	/** Debugging and recovery service. */
	DEBUG
}
