// Stand-in for the SAP JCo: a stand-in that reaches no SAP system (see README).
package com.sap.conn.jco;

/** Stand-in for SAP JCo's JCoTable: a table parameter whose current row is written by column name. */
public interface JCoTable {

	/** Appends a row and makes it the current one. */
	void appendRow();

	/** Sets a character column of the current row. */
	void setValue(String column, char value);

	/** Sets a character-array column of the current row. */
	void setValue(String column, char[] value);

	/** Sets a string column of the current row. */
	void setValue(String column, String value);
}
