/*
 * Wraps a store so that every written key-value pair first passes through a chain of pointwise
 * migrators before reaching the delegate. Each migrator receives the previous one's output, and a
 * null result drops the pair. Single and batch puts share the same migration step.
 */
package org.solmerio.engine.index.migration;

import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A store that applies {@link IPointwiseStorageMigrator}s to its contents on
 * put.
 */
public class PointwiseMigratingStore extends DelegatingStore {

	/** The migrators to apply in order. */
	private final List<IPointwiseStorageMigrator> migrators;

	/** Constructor */
	public PointwiseMigratingStore(IStore store,
			List<IPointwiseStorageMigrator> migrators) {
		super(store);
		this.migrators = migrators;
	}

	/** Migrates the given key and value. */
	private Pair<byte[], byte[]> migrate(byte[] key, byte[] value)
			throws StorageException {
		// Migrators run in list order, so with [a, b], b sees a's output key and value.
		for (IPointwiseStorageMigrator migrator : migrators) {
			Pair<byte[], byte[]> newKeyValue = migrator.migrate(key, value);
			if (newKeyValue == null) {
				// Later migrators are not consulted once a pair has been dropped.
				return null;
			}
			key = newKeyValue.getFirst();
			value = newKeyValue.getSecond();
		}
		return new Pair<>(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		Pair<byte[], byte[]> keyValue = migrate(key, value);

		// A dropped pair is skipped silently and never reaches the delegate.
		if (keyValue != null) {
			super.put(keyValue.getFirst(), keyValue.getSecond());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues)
			throws StorageException {
		PairList<byte[], byte[]> newKeysValues = new PairList<>();

		for (int i = 0; i < keysValues.size(); ++i) {
			Pair<byte[], byte[]> keyValue = migrate(keysValues.getFirst(i),
					keysValues.getSecond(i));

			if (keyValue != null) {
				newKeysValues.add(keyValue.getFirst(), keyValue.getSecond());
			}
		}

		// The batch is forwarded even when every pair was dropped, leaving it empty.
		super.put(newKeysValues);
	}

}
