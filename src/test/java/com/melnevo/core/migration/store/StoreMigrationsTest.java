package com.melnevo.core.migration.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.thresholds.MetricThresholdConfigurationWithTimeSpecification;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.StorageMigrator;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Writes data of an old storage version through a storage system decorated by the {@link StorageMigrator} with the
 * registered migrations, as the backup reader does, and reads the current form from the storage below.
 */
public class StoreMigrationsTest {

	/**
	 * From version 24: the removed project duration option is dropped (V25), the threshold configuration option is
	 * renamed (V26) and its deflated value is re-compressed with LZ4 (general V39 step); a store that became
	 * compressed (V36) ends up LZ4-compressed; renamed and deleted stores are resolved.
	 */
	@Test
	public void testMigrationFromVersion24() throws Exception {
		// Must run before any data is written through the migrator, which applies the registered
		// migrations.
		StoreMigrations.registerMigrators();
		PartitionedStorageSystem root = new PartitionedStorageSystem(new InMemoryStorageSystem(null));
		// Everything written through the decorated system below is treated as version 24 data.
		StorageMigrator migrator = new StorageMigrator(EStorageSystemVersion.STORAGE_SYSTEM_V24);
		// Writes go through the migrating decorator; the assertions read from root, which holds
		// the migrated form.
		IStorageSystem partition = migrator.decorate(root).getPartition("p");
		// Written uncompressed; it is expected back LZ4-compressed.
		partition.openStore("external-review-index").put(bytes("k"), bytes("review"));
		IStore migrating = partition.openStore("project-options");
		ProjectThresholdConfigurationsOption option = new ProjectThresholdConfigurationsOption();
		option.thresholdConfigurationsWithTimeSpecification = new ArrayList<>(
				List.of(MetricThresholdConfigurationWithTimeSpecification.createWithoutTimeSpecification("strict")));
		// Old key in the singular and a deflated value; both are expected to change.
		migrating.put(bytes("p::threshold.configuration"), ByteArrayUtils.compress(StorageUtils.serialize(option)));
		// Key of the removed option, which must not survive the migration.
		migrating.put(bytes("p::project.duration"), ByteArrayUtils.compress(StorageUtils.serialize("1 year")));
		// The reads below must follow this flush, which writes out the batched migrations.
		migrator.flushBatchMigrations();

		assertEquals("review", new String(LZ4Utils.decompress(
				root.getPartition("p").openStore("external-review-index").get(bytes("k"))), StandardCharsets.UTF_8));
		IStore stored = root.getPartition("p").openStore("project-options");
		// Exactly one key remains: the renamed option, with the duration option dropped.
		assertEquals(List.of("p::threshold.configurations"),
				CollectionUtils.map(StorageUtils.listKeys(stored), key -> new String(key, StandardCharsets.UTF_8)));
		// The stored value is LZ4-compressed, so the option index reads it through a
		// CompressingStore.
		ProjectThresholdConfigurationsOption migrated = ProjectOptionRegistry.getInstance().getOption("p",
				"threshold.configurations", null, ProjectThresholdConfigurationsOption.class,
				new ProjectOptionIndex(new CompressingStore(stored)));
		assertEquals("strict",
				migrated.thresholdConfigurationsWithTimeSpecification.get(0).getThresholdConfigurationName());

		// Store names resolve by version: "notification-rules" at V12 maps to another current
		// name, while at V14 it stays the same.
		assertEquals("findings-notification-rules",
				StorageMigrator.getStoreName("notification-rules", EStorageSystemVersion.STORAGE_SYSTEM_V12));
		assertEquals("notification-rules",
				StorageMigrator.getStoreName("notification-rules", EStorageSystemVersion.STORAGE_SYSTEM_V14));
		assertTrue(StorageMigrator.hasBeenDeleted("external-findings-descriptor-index"));
		assertFalse(StorageMigrator.hasBeenDeleted("tasks"));
	}

	/** Returns the UTF-8 bytes of the string. */
	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
