// Stand-in for the SAP JCo: a stand-in that reaches no SAP system (see README).
package com.sap.conn.jco;

/** Stand-in for SAP JCo's JCoFunction: one call of an RFC function with its parameters. */
public interface JCoFunction {

	/** Returns the function name. */
	String getName();

	/** Runs the function on the given system. */
	void execute(JCoDestination destination) throws JCoException;

	/** Returns the import parameters. */
	JCoParameterList getImportParameterList();

	/** Returns the export parameters. */
	JCoParameterList getExportParameterList();

	/** Returns the table parameters. */
	JCoParameterList getTableParameterList();
}
