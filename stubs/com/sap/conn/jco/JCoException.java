// Stand-in for the SAP JCo: a stand-in that reaches no SAP system (see README).
package com.sap.conn.jco;

/** Stand-in for SAP JCo's JCoException: a failure talking to the SAP system. */
public class JCoException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public JCoException(String message) {
		super(message);
	}
}
