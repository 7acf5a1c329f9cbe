// Stand-in for the SAP JCo: a stand-in that reaches no SAP system (see README).
package com.sap.conn.jco;

/** Stand-in for SAP JCo's JCoParameterList: the named parameters of a function call. */
public interface JCoParameterList {

	/** Sets a character parameter. */
	void setValue(String name, char value);

	/** Sets a string parameter. */
	void setValue(String name, String value);

	/** Sets an integer parameter. */
	void setValue(String name, int value);

	/** Returns a binary parameter. */
	byte[] getByteArray(String name);

	/** Returns a character parameter. */
	char getChar(String name);

	/** Returns a table parameter. */
	JCoTable getTable(String name);
}
