// Stand-in for the SAP JCo: a stand-in that reaches no SAP system (see README).
package com.sap.conn.jco.ext;

import java.util.Properties;

/** Stand-in for SAP JCo's DestinationDataProvider: supplies the connection properties of destinations. */
public interface DestinationDataProvider {

	/** Returns the properties of the named destination, or null if it is unknown. */
	Properties getDestinationProperties(String destinationName);
}
