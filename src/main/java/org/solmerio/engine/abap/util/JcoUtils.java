package org.solmerio.engine.abap.util;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

import org.solmerio.engine.core.core.SolmeRioException;

/** Utilities for accessing SAP systems via JCo. */
public class JcoUtils {

	/** Returns the destination of the given name (as configured by the registered destination data provider). */
	public static JCoDestination getJcoDestination(String destinationName) throws SolmeRioException {
		try {
			return JCoDestinationManager.getDestination(destinationName);
		} catch (JCoException e) {
			// The JCo exception stays attached as the cause, and its message is repeated for the
			// log.
			throw new SolmeRioException("Cannot get JCo destination " + destinationName + ": " + e.getMessage(), e);
		}
	}

	/** Returns the RFC function of the given name or null if the system does not have it. */
	public static JCoFunction getJcoFunction(JCoDestination destination, String functionName)
			throws SolmeRioException {
		try {
			// The repository lookup may need the system. Connection or logon failures arrive as
			// JCoException and are wrapped like those of the destination lookup.
			return destination.getRepository().getFunction(functionName);
		} catch (JCoException e) {
			throw new SolmeRioException("Cannot get RFC function " + functionName + ": " + e.getMessage(), e);
		}
	}
}
