/*
 * Maps each store operation onto one Cassandra partition, the one whose store column is this
 * store's name, through the shared prepared statements. Keys and values are wrapped as blobs and
 * read back as new arrays. Reads run synchronously. Every write, single or batched, goes through
 * execute, which sends writes asynchronously in groups of WRITES_IN_FLIGHT and waits for each
 * group to finish before sending the next. Driver failures and failed futures are turned into
 * StorageException.
 */
package org.solmerio.engine.persistence.store.cassandra;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.PartitionStoreBase;
import org.solmerio.lib.commons.collections.PairList;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.DriverException;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.Row;

/** A store of a {@link CassandraStorageSystem}: the partition of the store's name in the table of all stores. */
public class CassandraStore extends PartitionStoreBase {

	/** The number of writes sent at once by the batch operations. */
	private static final int WRITES_IN_FLIGHT = 256;

	/** The session. */
	private final CqlSession session;

	/** The prepared statements. */
	private final CassandraStatements statements;

	/** Constructor. */
	/* package */ CassandraStore(String name, CqlSession session, CassandraStatements statements) {
		super(name);
		this.session = session;
		this.statements = statements;
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] doGet(byte[] key) throws StorageException {
		try {
			// The store name fills the partition column, so equal keys in different stores are
			// different rows; one() gives null when no row matches.
			Row row = session.execute(statements.get.bind(getName(), buffer(key))).one();
			if (row == null) {
				return null;
			}
			return bytes(row.getByteBuffer(0));
		} catch (DriverException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void doPut(byte[] key, byte[] value) throws StorageException {
		// Rejected up front so the caller gets a StorageException rather than a
		// NullPointerException from ByteBuffer.wrap.
		if (value == null) {
			throw new StorageException("Can not persist null values!");
		}
		// A single write still goes through execute, so it gets the same error handling as the
		// batch writes.
		execute(List.of(statements.put.bind(getName(), buffer(key), ByteBuffer.wrap(value))));
	}

	/** {@inheritDoc} */
	@Override
	protected void doBatchPut(PairList<byte[], byte[]> keysValues) throws StorageException {
		// Each pair becomes its own INSERT rather than one Cassandra batch statement; execute then
		// sends them in groups, so 600 pairs run as 256, 256 and 88.
		List<BoundStatement> writes = new ArrayList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			writes.add(statements.put.bind(getName(), buffer(keysValues.getFirst(i)),
					ByteBuffer.wrap(keysValues.getSecond(i))));
		}
		execute(writes);
	}

	/** {@inheritDoc} */
	@Override
	protected void doRemove(byte[] key) throws StorageException {
		execute(List.of(statements.remove.bind(getName(), buffer(key))));
	}

	/** {@inheritDoc} */
	@Override
	protected void doBatchRemove(List<byte[]> keys) throws StorageException {
		List<BoundStatement> writes = new ArrayList<>();
		for (byte[] key : keys) {
			writes.add(statements.remove.bind(getName(), buffer(key)));
		}
		execute(writes);
	}

	/** {@inheritDoc} */
	@Override
	protected void doRemoveByPrefix(byte[] prefix) throws StorageException {
		// An empty prefix covers the whole store, so one partition-wide delete replaces the range
		// delete.
		if (prefix.length == 0) {
			execute(List.of(statements.removeStore.bind(getName())));
			return;
		}
		// Deletes from the prefix itself up to the end key the base class derives from it, both
		// bounds inclusive in the statement.
		execute(List.of(statements.removeRange.bind(getName(), ByteBuffer.wrap(prefix),
				ByteBuffer.wrap(generateEndKey(prefix)))));
	}

	/** {@inheritDoc} */
	@Override
	protected void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValue)
			throws StorageException {
		try {
			// The two statements differ only in whether the value column is fetched; keys-only
			// scans pass an empty array as value, so callers never get null.
			if (includeValue) {
				// Rows come in clustering (key) order, and iterating may fetch further pages, so
				// driver errors can also arise inside the loop and are caught below.
				for (Row row : session.execute(statements.scan.bind(getName(), buffer(beginKey), buffer(endKey)))) {
					callback.callback(bytes(row.getByteBuffer(0)), bytes(row.getByteBuffer(1)));
				}
			} else {
				for (Row row : session.execute(statements.scanKeys.bind(getName(), buffer(beginKey),
						buffer(endKey)))) {
					callback.callback(bytes(row.getByteBuffer(0)), new byte[0]);
				}
			}
		} catch (DriverException e) {
			throw new StorageException(e);
		}
	}

	/** Runs the writes, at most {@value #WRITES_IN_FLIGHT} at a time, and waits for all of them. */
	private void execute(List<BoundStatement> writes) throws StorageException {
		try {
			// The subList end is clamped with Math.min, so 300 writes give the ranges 0 to 256 and
			// 256 to 300; an empty list sends nothing.
			for (int start = 0; start < writes.size(); start += WRITES_IN_FLIGHT) {
				List<CompletableFuture<?>> futures = new ArrayList<>();
				for (BoundStatement write : writes.subList(start, Math.min(writes.size(), start + WRITES_IN_FLIGHT))) {
					futures.add(session.executeAsync(write).toCompletableFuture());
				}
				// join blocks until the whole group has finished and throws CompletionException if
				// any write in it failed.
				CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).join();
			}
		} catch (DriverException | CompletionException e) {
			throw new StorageException(e);
		}
	}

	/** Wraps the key. */
	private static ByteBuffer buffer(byte[] key) throws StorageException {
		if (key == null) {
			throw new StorageException("Can not use null keys!");
		}
		return ByteBuffer.wrap(key);
	}

	/** Returns the bytes of the buffer (an empty array for null, as Cassandra reads empty blobs as null). */
	private static byte[] bytes(ByteBuffer buffer) {
		if (buffer == null) {
			return new byte[0];
		}
		byte[] bytes = new byte[buffer.remaining()];
		// duplicate() leaves the driver's buffer position untouched and copies from its position
		// to its limit.
		buffer.duplicate().get(bytes);
		return bytes;
	}
}
