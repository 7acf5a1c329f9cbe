package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * An object of this class is responsible for migrating a storage system. You
 * can use {@link #decorate(PartitionedStorageSystem)} to decorate a partitioned
 * storage system. To persist batch migrations you need to
 * {@link #flushBatchMigrations()} afterwards.
 * 
 * To migrate a storage you need to first register a {@link IStorageMigrator}.
 * This can be done using
 * {@link #registerGlobalMigrator(String, IStorageMigrator)}
 * or
 * {@link #registerProjectMigrator(String, IStorageMigrator)}.
 */
public class StorageMigrator {

	/** Maps store names to a global migrator for each store version. */
	private static final TwoDimHashMap<String, EStorageSystemVersion, IStorageMigrator> GLOBAL_MIGRATORS = new TwoDimHashMap<>();

	/** Contains the general migrator for each storage system version. */
	private static final HashMap<EStorageSystemVersion, IPointwiseStorageMigrator> GENERAL_MIGRATORS = new HashMap<>();

	/** Maps store names to a project migrator for each store version. */
	private static final TwoDimHashMap<String, EStorageSystemVersion, IStorageMigrator> PROJECT_MIGRATORS = new TwoDimHashMap<>();

	/** Contains new names of migrated stores. */
	private static final TwoDimHashMap<String, EStorageSystemVersion, String> NEW_STORE_NAMES = new TwoDimHashMap<>();

	/** Contains deleted stores. */
	private static final Set<String> STORE_DELETIONS = new HashSet<>();

	/**
	 * Registers a global migrator for the given store name and version.
	 */
	public static synchronized void registerGlobalMigrator(String storeName,
			IStorageMigrator migrator) {
		registerMigrator(storeName, migrator, GLOBAL_MIGRATORS);
	}

	/**
	 * Registers a general migrator for the given version.
	 */
	public static synchronized void registerGeneralMigrator(
			IPointwiseStorageMigrator migrator) {
		CCSMAssert.isTrue(
				GENERAL_MIGRATORS.get(migrator.getVersion()) == null,
				"May not register multiple general migrators in version "
						+ migrator.getVersion());
		GENERAL_MIGRATORS.put(migrator.getVersion(), migrator);
	}

	/**
	 * Registers a project migrator for the given store name and version.
	 */
	public static synchronized void registerProjectMigrator(String storeName,
			IStorageMigrator migrator) {
		registerMigrator(storeName, migrator, PROJECT_MIGRATORS);
	}

	/**
	 * Registers that the given store has been deleted.
	 */
	public static synchronized void registerStoreDeletion(String storeName) {
		STORE_DELETIONS.add(storeName);
	}

	/** Return whether the store has been marked deleted. */
	public static synchronized boolean hasBeenDeleted(String storeName) {
		return STORE_DELETIONS.contains(storeName);
	}

	/**
	 * Registers a new name for the given store in the specified version. Note
	 * that neither target store name nor source store name is allowed to be
	 * renamed again in the same version.
	 */
	public static synchronized void registerStoreRenaming(String storeName,
			EStorageSystemVersion targetVersion, String newStoreName) {
		CCSMAssert.isTrue(
				NEW_STORE_NAMES.getValue(storeName, targetVersion) == null,
				"May not register multiple renamings for store "
						+ storeName + " in version " + targetVersion);
		// Only one direction is checked: the new name must not itself be renamed in this same
		// version.
		CCSMAssert
				.isTrue(
						NEW_STORE_NAMES.getValue(newStoreName,
								targetVersion) == null,
						"May not register circular renamings for store "
								+ storeName + " in version " + targetVersion);
		NEW_STORE_NAMES.putValue(storeName, targetVersion, newStoreName);
	}

	/**
	 * Returns the name for the store, following all renamings registered for
	 * versions not older than the given source version.
	 */
	public static synchronized String getStoreName(String storeName,
			EStorageSystemVersion sourceVersion) {
		Map<EStorageSystemVersion, String> versionToNewName = NEW_STORE_NAMES
				.getSecondMap(storeName);
		if (versionToNewName == null) {
			return storeName;
		}

		List<EStorageSystemVersion> versions = new ArrayList<>();
		versions.addAll(versionToNewName.keySet());
		Collections.sort(versions);

		for (EStorageSystemVersion other : versions) {
			// Renamings for versions older than the source version are already reflected in the
			// stored data.
			if (other.ordinal() < sourceVersion.ordinal()) {
				continue;
			}

			// Only the oldest applicable renaming is followed here, and the recursion then picks
			// up later renamings of the new name. Example: with A renamed to B in V5 and B to C in
			// V7, a source version of V3 resolves A to C.
			return getStoreName(versionToNewName.get(other), other);
		}

		return storeName;
	}

	/** Registers a migrator to one of the two two-dimensional maps for lookup. */
	private static void registerMigrator(String storeName,
			IStorageMigrator migrator,
			TwoDimHashMap<String, EStorageSystemVersion, IStorageMigrator> migrators) {
		CCSMAssert
				.isTrue(
						migrators.getValue(storeName,
								migrator.getVersion()) == null,
						"May not register multiple migrators for store "
								+ storeName + " in version "
								+ migrator.getVersion());

		migrators.putValue(storeName, migrator.getVersion(), migrator);
	}

	/** The version of the storage. */
	private final EStorageSystemVersion sourceVersion;
	/** Contains a list of all BatchMigratingStore to be activated. */
	private final List<BatchMigratingStore> batchMigrators = new ArrayList<>();

	/** Constructor. */
	public StorageMigrator(EStorageSystemVersion sourceVersion)
			throws StorageException {
		CCSMAssert.isNotNull(sourceVersion);

		// Migration only runs forward, so a source version newer than the last enum constant is
		// rejected.
		if (sourceVersion.ordinal() > EStorageSystemVersion.CURRENT_VERSION
				.ordinal()) {
			throw new StorageException(
					"Can not migrate from a version that is newer than the current version!");
		}

		this.sourceVersion = sourceVersion;
	}

	/**
	 * All awaiting batch migrations are executed: Stores to which such
	 * migrations were applied are copied into a temporary in memory store. The
	 * migration is executed on this store and then copied to the actual target
	 * store.
	 */
	public void flushBatchMigrations() throws StorageException {
		List<BatchMigratingStore> reverseCopy;
		synchronized (batchMigrators) {
			// Layers are registered newest version first, so the reversed copy flushes the
			// outermost layer (oldest version) first. Its output then passes down into the inner
			// batch layers before they are flushed. Copying under the lock also lets the loop run
			// without holding it.
			reverseCopy = CollectionUtils.reverse(batchMigrators);
		}

		for (BatchMigratingStore migratingStore : reverseCopy) {
			migratingStore.batchMigrate();
		}
	}

	/**
	 * Decorates the given storage system, adding migrators to all stores.
	 */
	public PartitionedStorageSystem decorate(
			final PartitionedStorageSystem partitionedStorageSystem) {
		// Only getPartition is overridden. Every partition lookup goes to the given system and is
		// wrapped there.
		return new PartitionedStorageSystem(null) {
			@Override
			public IStorageSystem getPartition(String partitionName)
					throws StorageException {
				// Only the partition named "__global__" uses the global migrators. All other
				// partitions use the project migrators.
				boolean global = "__global__".equals(partitionName);
				return StorageMigrator.this.decorate(partitionedStorageSystem
						.getPartition(partitionName), global);
			}
		};
	}

	/**
	 * Every store opened through the result gets its own migration chain. Each open therefore
	 * registers fresh batch layers with this instance.
	 */
	private IStorageSystem decorate(IStorageSystem storageSystem,
			final boolean global) {
		return new DelegatingStorageSystemBase(
				storageSystem) {
			@Override
			public IStore openStore(String name) throws StorageException {
				return createMigrationStoreChain(super.openStore(name), name,
						global);
			}
		};
	}

	/**
	 * Depending on whether it is a global or project store we select the fitting
	 * migrators.
	 */
	public IStore createMigrationStoreChain(IStore store, String name,
			boolean global) {
		if (global) {
			return createMigrationStoreChain(store, name, GLOBAL_MIGRATORS);
		}
		return createMigrationStoreChain(store, name, PROJECT_MIGRATORS);
	}

	/**
	 * Adds zero or more migrators to the given store and returns the top most
	 * store in the resulting stack. These layers can consist of
	 * {@link PointwiseMigratingStore}s and {@link BatchMigratingStore}s.
	 * For each store-version-pair, there is potentially one store migrator and
	 * (independently) one general migrator. Consecutive pointwise migrators are
	 * grouped together into a single layer. Also: Adds all batch migrators to
	 * {@link #batchMigrators} so they can be activated in sequential order.
	 */
	private IStore createMigrationStoreChain(IStore store, String storeName,
			TwoDimHashMap<String, EStorageSystemVersion, IStorageMigrator> availableMigrators) {
		List<IPointwiseStorageMigrator> pointwiseMigrators = new ArrayList<>();

		// The loop goes from the newest target version down to just above the source version. The
		// newest migrations are wrapped first and end up innermost, so data written at the top
		// flows from oldest to newest. Example: for source V3 the loop visits V39 down to V4.
		for (int i = EStorageSystemVersion.CURRENT_VERSION
				.ordinal(); i > sourceVersion.ordinal(); --i) {
			EStorageSystemVersion targetVersion = EStorageSystemVersion
					.values()[i];

			IStorageMigrator migrator = availableMigrators
					.getValue(storeName, targetVersion);

			// A store with no migrator for this version gets null here. That matches neither type,
			// so only the general migrator is considered.
			if (migrator instanceof IPointwiseStorageMigrator) {
				pointwiseMigrators.add((IPointwiseStorageMigrator) migrator);
			} else if (migrator instanceof IBatchStorageMigrator) {
				// A store batch migrator was found. So finish our stack of
				// former pointwise migrators first:
				if (!pointwiseMigrators.isEmpty()) {
					// The list was collected newest first. Reversing it makes the layer apply the
					// oldest migration first.
					Collections.reverse(pointwiseMigrators);
					// These pointwise migrators belong to newer versions than the batch migrator,
					// so they must sit beneath the batch layer.
					store = new PointwiseMigratingStore(store,
							pointwiseMigrators);
					pointwiseMigrators = new ArrayList<>();
				}

				// Then add the new batch migrator to the resulting store...
				BatchMigratingStore batchMigratingStore = new BatchMigratingStore(
						store, (IBatchStorageMigrator) migrator);

				// ... and remember it, so we can activate this layers
				// migration later.
				synchronized (batchMigrators) {
					batchMigrators.add(batchMigratingStore);
					store = batchMigratingStore;
				}
			}

			// It is added after this version's store migrator. After reversal, the general
			// migrator therefore runs before the store-specific one for the same version, and also
			// outside a batch layer of that version.
			IPointwiseStorageMigrator generalMigrator = GENERAL_MIGRATORS
					.get(targetVersion);
			if (generalMigrator != null) {
				pointwiseMigrators.add(generalMigrator);
			}
		}

		// The pointwise migrators left over belong to the oldest versions and become the outermost
		// layer.
		if (!pointwiseMigrators.isEmpty()) {
			Collections.reverse(pointwiseMigrators);
			store = new PointwiseMigratingStore(store, pointwiseMigrators);
			pointwiseMigrators = new ArrayList<>();
		}

		return store;
	}
}
