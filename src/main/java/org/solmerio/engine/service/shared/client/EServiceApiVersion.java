package org.solmerio.engine.service.shared.client;

/**
 * A version for a Melnevo REST service API.
 */
public enum EServiceApiVersion {
	/**
	 * Declaration order matters: CURRENT_VERSION takes the last constant, so a newer version has
	 * to be added after VERSION_3.
	 */
	VERSION_1(1),

	VERSION_2(2),

	VERSION_3(3);

	/** The current API version, i.e. the latest one. */
	public static final EServiceApiVersion CURRENT_VERSION = values()[values().length - 1];

	/** The minimum API version supported by this client. */
	public static final EServiceApiVersion MIN_SUPPORTED_VERSION = VERSION_1;

	private final int versionNumber;

	private EServiceApiVersion(int versionNumber) {
		this.versionNumber = versionNumber;
	}

	/** Returns the version number. */
	public int getVersionNumber() {
		return versionNumber;
	}
}
