package org.solmerio.engine.persistence.store.cassandra;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.DriverException;
import com.datastax.oss.driver.api.core.config.DefaultDriverOption;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;

/**
 * Storage system for a Cassandra database on localhost, reached at the given native (CQL) port. All stores share one
 * table of the keyspace {@value #KEYSPACE}, one partition per store with the keys as clustering column, so several
 * processes can work on the same storage system.
 */
public class CassandraStorageSystem extends StorageSystemBase {

	/** The keyspace of the table. */
	private static final String KEYSPACE = "melnevo";

	/** The session. */
	private final CqlSession session;

	/** The statements shared by all stores. */
	private final CassandraStatements statements;

	/** Connects to Cassandra on localhost at the port and creates keyspace and table if needed. */
	public CassandraStorageSystem(int port) throws StorageException {
		// The inferring policy takes the local datacenter from the contact point, so none has to
		// be configured; the 30-second timeout applies to every request, including the schema
		// statements below.
		DriverConfigLoader config = DriverConfigLoader.programmaticBuilder()
				.withString(DefaultDriverOption.LOAD_BALANCING_POLICY_CLASS, "DcInferringLoadBalancingPolicy")
				.withDuration(DefaultDriverOption.REQUEST_TIMEOUT, Duration.ofSeconds(30)).build();
		try {
			session = CqlSession.builder().addContactPoint(new InetSocketAddress("127.0.0.1", port))
					.withConfigLoader(config).build();
			// IF NOT EXISTS lets every process and every restart run this setup; a replication
			// factor of 1 keeps one copy, which fits a single local node.
			session.execute("CREATE KEYSPACE IF NOT EXISTS " + KEYSPACE
					+ " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
			// The store name is the partition key and the key is the clustering column, so each
			// store's keys are sorted by their bytes; range scans and prefix deletes rely on this.
			session.execute("CREATE TABLE IF NOT EXISTS " + KEYSPACE
					+ ".stores (store text, key blob, value blob, PRIMARY KEY (store, key))");
			// Statements are prepared only after the table exists, since Cassandra cannot prepare
			// statements on a missing table.
			statements = new CassandraStatements(session, KEYSPACE + ".stores");
		} catch (DriverException e) {
			throw new StorageException("Could not connect to Cassandra on localhost:" + port, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String name) {
		return new CassandraStore(name, session, statements);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String name) throws StorageException {
		// An empty prefix makes the store drop its whole partition with one statement.
		openStore(name).removeByPrefix(new byte[0]);
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// Closing the session ends all stores opened from this system, since they share it.
		session.close();
	}
}
