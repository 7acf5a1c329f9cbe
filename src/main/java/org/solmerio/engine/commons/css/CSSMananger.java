package org.solmerio.engine.commons.css;

/**
 * Singleton manager for the CSS used by generated HTML. Style sheets are
 * provided as static resources, so no declarations need to be managed.
 */
public class CSSMananger {

	/** The singleton instance. */
	private static final CSSMananger INSTANCE = new CSSMananger();

	/** Returns the singleton instance. */
	public static CSSMananger getInstance() {
		// The instance is created eagerly at class load, so every call returns the same object.
		return INSTANCE;
	}
}
