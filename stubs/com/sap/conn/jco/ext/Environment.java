// Stand-in for the SAP JCo: a stand-in that reaches no SAP system (see README).
package com.sap.conn.jco.ext;

/** Stand-in for SAP JCo's Environment: holds the registered {@link DestinationDataProvider}. */
public class Environment {

	/** The registered provider, null if none. */
	private static DestinationDataProvider destinationDataProvider;

	/** Registers the provider; it replaces any earlier one. */
	public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
		// Real JCo throws instead when a provider is already registered.
		destinationDataProvider = provider;
	}

	/** Returns the registered provider, or null. */
	public static synchronized DestinationDataProvider getDestinationDataProvider() {
		return destinationDataProvider;
	}
}
