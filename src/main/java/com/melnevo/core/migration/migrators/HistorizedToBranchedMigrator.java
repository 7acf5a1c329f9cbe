/*
 * Converts a historized key-value store into a branched one for the V28 storage version. All keys
 * are scanned first and grouped by the timestamp in each key. The timestamps are then replayed in
 * ascending order, each as one commit whose parent is the previous timestamp's commit. Every put
 * passes through a nested migrator that rewrites serialized commit-info objects, replacing their
 * long timestamp with a handle to a new CommitDescriptor object on the fixed branch.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Arrays;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.index.migration.PointwiseMigratingStore;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistorizingStoreBase;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedLongField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * V28: Changed historized stores to branched stores.
 */
public class HistorizedToBranchedMigrator implements IBatchStorageMigrator {

	/** The branch name on which all revisions will be migrated. */
	private static final String BRANCH_NAME = "##ext-main-branch##";

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V28;
	}

	/**
	 * Converts an historized store to a branched store. The changes of each timestamp become one commit on
	 * {@link #BRANCH_NAME}, chained to the commit of the previous timestamp.
	 */
	@Override
	public void migrate(IStore input, IStore output) throws StorageException {
		// Both sides are wrapped, so the bytes read, migrated and written below are uncompressed,
		// and writes are compressed again on the way out.
		input = createCompressingStore(input);
		output = createCompressingStore(output);

		// Clearing first means the output holds only the replayed commits.
		StorageUtils.clearStore(output);

		final ListMap<Long, byte[]> timestampsToKeys = new ListMap<>();
		input.scanKeys(new byte[0], new IKeyValueCallback() {

			@Override
			public void callback(byte[] key, byte[] value) {
				// Head keys and keys shorter than eight bytes are skipped and never migrated.
				if (!HistorizingStoreBase.isHeadKey(key) && key.length >= 8) {
					timestampsToKeys.add(HistorizingStoreBase.extractTimestampFromKey(key), key);
				}
			}
		});

		// The first commit gets a null parent; for timestamps 5 and 9, commit 5 has parent null
		// and commit 9 has parent commit 5.
		byte[] parentCommitName = null;
		// Sorting puts every commit after its parent, whatever order the scan returned keys in.
		for (long timestamp : CollectionUtils.sort(timestampsToKeys.getKeys())) {
			byte[] commitName = BranchedStoreUtils.createCommitName(BRANCH_NAME, timestamp);
			IPointwiseStorageMigrator metadataMigrator = new TimestampToCommitDescriptorMigrator();

			// Values put through this store are migrated by the metadata migrator before reaching
			// the branch commit store and then the compressing output.
			IStore store = new PointwiseMigratingStore(
					new BranchCommitInsertingStore(output, commitName, parentCommitName),
					Arrays.asList(metadataMigrator));
			// Set before the keys are written, since the store above already holds this commit's
			// parent.
			parentCommitName = commitName;

			for (byte[] key : timestampsToKeys.getCollection(timestamp)) {
				byte[] value = input.get(key);

				// The same logical key from different timestamps maps to one stored key, so later
				// commits overwrite or remove it.
				byte[] storedKey = HistorizingStoreBase.stripTimestampSuffix(key);
				// Deletion markers become removes instead of being copied as values.
				if (HistorizingStoreBase.isDeletionValue(value)) {
					store.remove(storedKey);
				} else {
					store.put(storedKey, value);
				}
			}
		}
	}

	/**
	 * Wraps the given store so that its values are compressed with {@link ByteArrayUtils}.
	 */
	protected IStore createCompressingStore(IStore input) {

		return new CompressingStore(input) {
			@Override
			protected byte[] compress(byte[] value) {
				return ByteArrayUtils.compress(value);
			}

			@Override
			protected byte[] decompress(byte[] value) {
				try {
					return ByteArrayUtils.decompress(value);
				} catch (IOException e) {
					// A value that fails to decompress aborts the migration with an unchecked
					// error.
					throw new AssertionError(e);
				}
			}

		};

	}

	/**
	 * A metadata visitor that changes the timestamp related class declaration
	 * to its commit based pendant and replaces the timestamp field values
	 * with corresponding commit descriptors.
	 */
	private static class TimestampToCommitDescriptorMigrator extends SerializedValueMigratorBase {

		/** Constructor. */
		public TimestampToCommitDescriptorMigrator() {
			// Values reach this migrator before the outer store compresses them, so it is built
			// with compressed set to false.
			super(false);
		}

		@Override
		public EStorageSystemVersion getVersion() {
			// No version of its own; it is constructed only inside the V28 migration above.
			return null;
		}

		@Override
		protected void migrate(SerializedEntityPool entityPool) throws IOException {
			SerializedClass ExternalAnalysisCommitInfoClass = entityPool
					.findClass("com.melnevo.index.external.ExternalAnalysisCommitInfo");
			// Pools without commit-info objects are left unchanged.
			if (ExternalAnalysisCommitInfoClass != null) {
				migrateCommitInfoClass(ExternalAnalysisCommitInfoClass, entityPool);
			}
		}

		/** Migrates the {@code ExternalAnalysisCommitInfo} class declaration. */
		private static void migrateCommitInfoClass(SerializedClass commitInfoClass, SerializedEntityPool entityPool)
				throws IOException {
			for (SerializedObject entity : SerializedEntityUtils.findInstancesOf(commitInfoClass, entityPool)) {
				Long timestamp = (Long) entity.getFieldValue("timestamp");
				// The long field value is replaced by the int handle of a newly created descriptor
				// that keeps the same timestamp.
				entity.setFieldValue("timestamp", createCommitDescriptor(timestamp, entityPool));
			}

			// After the instances are rewritten, the shared base class is renamed and its long
			// timestamp field swapped for an object field named commit.
			SerializedClass timestampedObjectBaseClass = entityPool
					.findClass("org.solmerio.engine.index.shared.TimestampedObjectBase");
			timestampedObjectBaseClass.setName("org.solmerio.engine.index.shared.CommitAssociatedObjectBase");
			timestampedObjectBaseClass.removeField("timestamp");
			timestampedObjectBaseClass.addField(new SerializedObjectField("commit",
					SerializedObjectField.createJvmNotationFromPlainClassName(
							"org.solmerio.engine.index.shared.CommitDescriptor")));
		}

		/** Creates a new {@code CommitDescriptor}. */
		private static int createCommitDescriptor(Long timestamp, SerializedEntityPool entityPool) throws IOException {
			int classHandle = getOrCreateCommitDescriptorClass(entityPool);
			SerializedObject commitDescriptor = new SerializedObject(classHandle,
					Arrays.asList(new SerializedClassValues(2)), entityPool);
			// The branch name is stored as the handle of a new string object in the same pool.
			commitDescriptor.setFieldValue("branchName",
					new SerializedStringObject(BRANCH_NAME, entityPool).getHandle());
			commitDescriptor.setFieldValue("timestamp", timestamp);
			return commitDescriptor.getHandle();
		}

		/**
		 * Returns the class handle of the {@code CommitDescriptor} class,
		 * creating a new one, if there isn't any class in the pool with that
		 * name yet.
		 */
		private static int getOrCreateCommitDescriptorClass(SerializedEntityPool entityPool) {
			String name = "org.solmerio.engine.index.shared.CommitDescriptor";
			SerializedClass commitDescriptorClass = entityPool.findClass(name);
			// The class is created only when the pool has none under this name.
			if (commitDescriptorClass == null) {
				commitDescriptorClass = new SerializedClass(name, 1, (byte) 2, entityPool);
				commitDescriptorClass.addField(new SerializedLongField("timestamp"));
				commitDescriptorClass.addField(new SerializedObjectField("branchName",
						SerializedObjectField.createJvmNotationFromPlainClassName(String.class.getName())));
			}
			return commitDescriptorClass.getHandle();
		}
	}
}
