/*
 * Profiles a partitioned storage system by wrapping every store opened through its partitions in a
 * ProfilingStore. Each wrapped store operation adds one call and its elapsed nanoseconds to two
 * AtomicLong counters. These counters belong to the profiler and are shared by all stores and
 * threads it has wrapped, and they are never reset. getNumberOfCalls and getTimeMillis read the
 * running totals.
 */
package org.solmerio.engine.persistence.store.profiler;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Counts the calls to the stores of a storage system and the time spent in them.
 */
public class StorageProfiler {

	/** Number of store calls. */
	private final AtomicLong numberOfCalls = new AtomicLong();

	/** Time spent in store calls (nanoseconds). */
	private final AtomicLong timeNanos = new AtomicLong();

	/** Returns the storage system whose stores are profiled by this profiler. */
	public PartitionedStorageSystem decorate(PartitionedStorageSystem storageSystem) {
		// Null is passed as the underlying system because this subclass overrides getPartition and
		// only forwards to the given system. removePartition also goes through getPartition, so
		// the stores it removes are reached the same way.
		return new PartitionedStorageSystem(null) {
			@Override
			public IStorageSystem getPartition(String partitionName) throws StorageException {
				// A new wrapper is built on every call; nothing is cached, so each partition
				// request yields fresh objects.
				return new DelegatingStorageSystemBase(storageSystem.getPartition(partitionName)) {
					@Override
					public IStore openStore(String name) throws StorageException {
						// Every openStore returns a new ProfilingStore, even for a name opened
						// before, but all of them feed the same counters.
						return new ProfilingStore(super.openStore(name));
					}
				};
			}
		};
	}

	/** Returns the number of store calls. */
	public long getNumberOfCalls() {
		return numberOfCalls.get();
	}

	/** Returns the time spent in store calls (milliseconds). */
	public long getTimeMillis() {
		// Integer division truncates, so 2,999,999 ns reads as 2 ms. Summing in nanoseconds lets
		// many sub-millisecond calls still add up.
		return timeNanos.get() / 1_000_000;
	}

	/** A store call. */
	@FunctionalInterface
	private interface IStoreCall<T> {

		/** Performs the call. */
		T call() throws StorageException;
	}

	/** Store that measures all calls. */
	private class ProfilingStore extends DelegatingStore {

		/** Constructor. */
		private ProfilingStore(IStore store) {
			super(store);
		}

		/** Performs the call and records it. */
		private <T> T measure(IStoreCall<T> call) throws StorageException {
			// nanoTime is monotonic, so the difference is an elapsed time that is unaffected by
			// changes to the wall clock.
			long start = System.nanoTime();
			try {
				return call.call();
			} finally {
				numberOfCalls.incrementAndGet();
				// The count and the time are updated separately, so a concurrent reader may see
				// one without the other.
				timeNanos.addAndGet(System.nanoTime() - start);
			}
		}

		/** {@inheritDoc} */
		@Override
		public byte[] get(byte[] key) throws StorageException {
			return measure(() -> super.get(key));
		}

		/** {@inheritDoc} */
		@Override
		public List<byte[]> get(List<byte[]> keys) throws StorageException {
			return measure(() -> super.get(keys));
		}

		/** {@inheritDoc} */
		@Override
		public void put(byte[] key, byte[] value) throws StorageException {
			measure(() -> {
				super.put(key, value);
				// IStoreCall must return a value, so the void operations return null.
				return null;
			});
		}

		/** {@inheritDoc} */
		@Override
		public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
			measure(() -> {
				super.put(keysValues);
				return null;
			});
		}

		/** {@inheritDoc} */
		@Override
		public void remove(byte[] key) throws StorageException {
			measure(() -> {
				super.remove(key);
				return null;
			});
		}

		/** {@inheritDoc} */
		@Override
		public void remove(List<byte[]> keys) throws StorageException {
			measure(() -> {
				super.remove(keys);
				return null;
			});
		}

		/** {@inheritDoc} */
		@Override
		public void removeByPrefix(byte[] prefix) throws StorageException {
			// One prefix removal counts as a single call, however many keys it deletes.
			measure(() -> {
				super.removeByPrefix(prefix);
				return null;
			});
		}

		/** {@inheritDoc} */
		@Override
		public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			measure(() -> {
				// The measured time covers the whole delegated call, including any callback work
				// done before it returns.
				super.scan(beginKey, endKey, callback);
				return null;
			});
		}

		/** {@inheritDoc} */
		@Override
		public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
			measure(() -> {
				super.scan(prefix, callback);
				return null;
			});
		}

		/** {@inheritDoc} */
		@Override
		public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
			measure(() -> {
				super.scan(prefixes, callback);
				return null;
			});
		}

		/** {@inheritDoc} */
		@Override
		public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			measure(() -> {
				super.scanKeys(beginKey, endKey, callback);
				return null;
			});
		}

		/** {@inheritDoc} */
		@Override
		public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
			measure(() -> {
				super.scanKeys(prefix, callback);
				return null;
			});
		}
	}
}
