// Stand-in for the SAP JCo: a stand-in that reaches no SAP system (see README).
package com.sap.conn.jco;

import java.util.Properties;

/**
 * Stand-in for SAP JCo's JCoDestination: a configured SAP system. This stand-in reaches no SAP
 * system, so {@link #ping()} and {@link #getRepository()} always throw {@link JCoException}.
 */
public class JCoDestination {

	/** The destination name. */
	private final String destinationName;

	/** The connection properties, e.g. "jco.client.ashost". */
	private final Properties properties;

	/** Creates a destination. */
	JCoDestination(String destinationName, Properties properties) {
		this.destinationName = destinationName;
		this.properties = properties;
	}

	/** Checks that the SAP system answers. */
	public void ping() throws JCoException {
		throw unreachable();
	}

	/** Returns the function repository of the SAP system. */
	public JCoRepository getRepository() throws JCoException {
		throw unreachable();
	}

	/** Creates the exception telling that the system cannot be reached. */
	private JCoException unreachable() {
		String host = properties.getProperty("jco.client.ashost", properties.getProperty("jco.client.mshost", ""));
		return new JCoException("SAP system '" + host + "' of destination '" + destinationName
				+ "' is not reachable: this build contains no SAP connector");
	}
}
