/*
 * Round-trips backup ZIPs between in-memory partitioned storage systems that
 * createSystemWithProject prepares with a global schema, one configured project "p1" and its
 * project schema. The first test writes a full backup and imports it, checking that a global store
 * and the task store arrive while the repository log does not. The second test writes a backup and
 * rewrites its version entry to an older storage version before importing it, so the reader
 * applies the registered store migrations to the task data. Both imports go through
 * importIntoFreshSystem into a project that already exists, because project creation is turned
 * off.
 */
package com.melnevo.index.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnevo.core.migration.store.StoreMigrations;
import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.index.task.TaskIndex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.FindingIdWithBranch;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.logging.SimpleLogger;

/** Writes backup ZIPs of in-memory storage systems and reads them into fresh ones. */
public class BackupWriterReaderTest {

	/**
	 * The backed-up global and project stores arrive in the fresh system's existing project; stores not marked for
	 * backup are left out.
	 */
	@Test
	public void testBackupRoundTrip() throws Exception {
		PartitionedStorageSystem source = createSystemWithProject();
		// User options live in the global partition, so this value only arrives in the target if
		// global data is imported.
		IndexUtils.getGlobalPartition(source).openStore("user-options").put(bytes("ann"), bytes("options"));
		IStorageSystem project = source.getPartition("p1");
		new TaskIndex(project.openStore("tasks")).setTask(7,
				new Task(7, "Fix it", "ann", "", null, 0, 0, ETaskStatus.OPEN, null, List.of(), List.of("tag")));
		// The repository log store is written here but is not expected in the backup; the final
		// assertion checks that it is absent.
		project.openStore("repository-log").put(bytes("k"), bytes("not backed up"));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		BackupWriter.writeFullBackupZip(source, zip);

		PartitionedStorageSystem target = importIntoFreshSystem(zip.toByteArray());

		assertEquals("options", string(
				IndexUtils.getGlobalPartition(target).openStore("user-options").get(bytes("ann"))));
		Task task = new TaskIndex(target.getPartition("p1").openStore("tasks")).getValue("7");
		assertEquals("Fix it", task.getSubject());
		assertEquals(List.of("tag"), task.getTags());
		assertNull(target.getPartition("p1").openStore("repository-log").get(bytes("k")));
	}

	/** A backup of an older storage version is migrated on import: task findings get their branch (V33). */
	@Test
	public void testOldBackupIsMigrated() throws Exception {
		// The migrations must be registered before the import, so that the reader can upgrade the
		// older data.
		StoreMigrations.registerMigrators();
		PartitionedStorageSystem source = createSystemWithProject();
		// The raw cast puts plain string IDs where findings with a branch are typed, so the stored
		// task holds the form that the V33 migration converts.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Collection<FindingIdWithBranch> oldFindings = (Collection) List.of("F1");
		new TaskIndex(source.getPartition("p1").openStore("tasks")).setTask(7,
				new Task(7, "Fix it", "ann", "", null, 0, 0, ETaskStatus.OPEN, null, oldFindings, null));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		BackupWriter.writeBackupZip(source, zip, false, null);

		ByteArrayOutputStream oldZip = new ByteArrayOutputStream();
		// Copies each entry unchanged except the version entry, whose content becomes the name of
		// storage version V32, so the reader treats the whole backup as V32 data.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
				ZipOutputStream out = new ZipOutputStream(oldZip)) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				out.putNextEntry(new ZipEntry(entry.getName()));
				boolean version = entry.getName().equals(BackupWriter.MELNEVO_VERSION_ENTRY_NAME);
				out.write(version ? bytes(EStorageSystemVersion.STORAGE_SYSTEM_V32.name()) : in.readAllBytes());
			}
		}
		PartitionedStorageSystem target = importIntoFreshSystem(oldZip.toByteArray());
		Task task = new TaskIndex(target.getPartition("p1").openStore("tasks")).getValue("7");
		// After migration, the former plain ID reads back as a finding object that carries the
		// same ID.
		assertEquals("F1", task.getFindings().get(0).getFindingId());
	}

	/** Imports the backup into a fresh system with the project, as importing into existing projects does. */
	private static PartitionedStorageSystem importIntoFreshSystem(byte[] zip) throws Exception {
		PartitionedStorageSystem target = createSystemWithProject();
		// Global data import is switched on so the user options arrive, and project creation is
		// switched off, so the data goes into the project created just before.
		BackupReader.importBackupData(new ByteArrayInputStream(zip), new BackupReadingParameters(target, null,
				new SimpleLogger()).setImportGlobalData(true).setCreateProjects(false));
		return target;
	}

	/**
	 * Creates an in-memory storage system whose global schema holds the projects and user options and which has a
	 * configured project with tasks and a repository log.
	 */
	private static PartitionedStorageSystem createSystemWithProject() throws Exception {
		PartitionedStorageSystem system = new PartitionedStorageSystem(new InMemoryStorageSystem(null));
		IndexSchema globalSchema = new IndexSchema();
		globalSchema.addEntry(ProjectIndex.INDEX_NAME, new SchemaEntry(ProjectIndex.class));
		globalSchema.addEntry(UserOptionIndex.INDEX_NAME, new SchemaEntry(UserOptionIndex.class));
		// Each schema is saved into the partition it describes: the global schema here, and the
		// project schema into partition "p1" below.
		globalSchema.save(system.getPartition(IndexUtils.GLOBAL_PARTITION));
		// Registers "p1" in the global project index, so the target already holds the project when
		// importing with project creation off.
		IndexUtils.openProjectIndex(system).setValue("p1", new ProjectInfo("p1", "Project 1", null, 0));
		IndexSchema projectSchema = new IndexSchema();
		projectSchema.addEntry(TaskIndex.INDEX_NAME, new SchemaEntry(TaskIndex.class));
		projectSchema.addEntry(RepositoryLogIndex.INDEX_NAME, new SchemaEntry(RepositoryLogIndex.class));
		projectSchema.save(system.getPartition("p1"));
		// The project configuration goes into the meta index of the project partition, which makes
		// "p1" a configured project.
		new SchemaAwareStorageSystem(system.getPartition("p1")).openProjectIndex(MetaIndex.class, null)
				.setValue(new ProjectConfiguration("Project 1", "p1", "default"), ProjectConfiguration.class);
		return system;
	}

	/** Returns the UTF-8 bytes of the string. */
	private static byte[] bytes(String s) {
		// A fixed charset keeps keys and values identical between writing and reading, whatever
		// the platform default is.
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the string of the UTF-8 bytes. */
	private static String string(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}
}
