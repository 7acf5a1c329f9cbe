package org.solmerio.engine.persistence.store.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;

/** The prepared statements of the stores of a {@link CassandraStorageSystem}; values are bound as parameters. */
/* package */ class CassandraStatements {

	/** Reads the value of a key. */
	/* package */ final PreparedStatement get;

	/** Writes the value of a key. */
	/* package */ final PreparedStatement put;

	/** Removes a key. */
	/* package */ final PreparedStatement remove;

	/** Removes the keys of a range (both ends inclusive). */
	/* package */ final PreparedStatement removeRange;

	/** Removes all keys of a store. */
	/* package */ final PreparedStatement removeStore;

	/** Reads keys and values of a range (both ends inclusive) in key order. */
	/* package */ final PreparedStatement scan;

	/** Reads the keys of a range (both ends inclusive) in key order. */
	/* package */ final PreparedStatement scanKeys;

	/** Prepares the statements on the table. */
	/* package */ CassandraStatements(CqlSession session, String table) {
		// Table names cannot be bind markers in CQL, so the table goes into the statement text;
		// only store, key and value are bound.
		get = session.prepare("SELECT value FROM " + table + " WHERE store = ? AND key = ?");
		put = session.prepare("INSERT INTO " + table + " (store, key, value) VALUES (?, ?, ?)");
		remove = session.prepare("DELETE FROM " + table + " WHERE store = ? AND key = ?");
		// Range deletes and scans on key need store as the partition key and key as a clustering
		// column; scans then return rows in key order.
		removeRange = session.prepare("DELETE FROM " + table + " WHERE store = ? AND key >= ? AND key <= ?");
		removeStore = session.prepare("DELETE FROM " + table + " WHERE store = ?");
		scan = session.prepare("SELECT key, value FROM " + table + " WHERE store = ? AND key >= ? AND key <= ?");
		scanKeys = session.prepare("SELECT key FROM " + table + " WHERE store = ? AND key >= ? AND key <= ?");
	}
}
