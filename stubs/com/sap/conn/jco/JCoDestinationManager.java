// Stand-in for the SAP JCo: a stand-in that reaches no SAP system (see README).
package com.sap.conn.jco;

import com.sap.conn.jco.ext.Environment;

import java.util.Properties;

/**
 * Stand-in for SAP JCo's JCoDestinationManager: looks a destination up by name in the
 * {@link com.sap.conn.jco.ext.DestinationDataProvider} registered with {@link Environment}.
 */
public class JCoDestinationManager {

	/** Returns the destination of the given name; throws if no provider knows it. */
	public static JCoDestination getDestination(String destinationName) throws JCoException {
		Properties properties = null;
		if (Environment.getDestinationDataProvider() != null) {
			properties = Environment.getDestinationDataProvider().getDestinationProperties(destinationName);
		}
		// Unlike JCo, no .jcoDestination file serves as fallback.
		if (properties == null) {
			throw new JCoException("Destination '" + destinationName + "' is not configured");
		}
		return new JCoDestination(destinationName, properties);
	}
}
