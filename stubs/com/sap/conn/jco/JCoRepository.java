// Stand-in for the SAP JCo: a stand-in that reaches no SAP system (see README).
package com.sap.conn.jco;

/** Stand-in for SAP JCo's JCoRepository: the RFC functions known to a SAP system. */
public interface JCoRepository {

	/** Returns the function of the given name, or null if the system has none. */
	JCoFunction getFunction(String functionName) throws JCoException;
}
