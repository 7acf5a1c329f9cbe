package com.melnevo.index.backup;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.StorageMigrator;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads data from a backup ZIP file.
 */
public class BackupReader {

	/** The file name for the project config files in the zip */
	private static final String PROJECT_CONFIG_SUFFIX = "/Project-Config";

	/**
	 * Imports the backup data from the given zip file in the specified mode
	 * according to the parameters.
	 * 
	 * @see BackupReadingParameters
	 */
	public static void importBackupData(InputStream inputStream, BackupReadingParameters parameters) throws IOException, StorageException,
			ServiceException, TriggerCompilationException, ProjectConfigurationException {
		// The whole archive is re-read from the start for each import phase, so the caller must
		// pass a stream that can be reset; the mark set below is never invalidated because the
		// read limit is Integer.MAX_VALUE.
		CCSMAssert.isTrue(inputStream.markSupported(), "May only use with stream that supports marking!");
		// do not automatically invalidate the mark
		inputStream.mark(Integer.MAX_VALUE);

		// needed to extract version before main zip stream has been set up
		EBackupZipFileVersion filePathVersion = extractFilePathVersionEntry(new ZipInputStream(inputStream));
		// Rewinding is required because the version scan may have consumed entries up to and past
		// the version entry; every later ZipInputStream must start at the first entry again.
		inputStream.reset();
		// Only the file path versions after the one found in the archive are applied, so an
		// archive already at the newest version gets an empty list and its paths are left as they
		// are.
		List<EBackupZipFileVersion> backupFileVersions = getNewerBackupFileVersions(filePathVersion);
		// This stream is only used to read the storage version entry; each import phase builds its
		// own stream after another reset.
		MigratedZipInputStream zis = new MigratedZipInputStream(inputStream, backupFileVersions);

		// The storage version read here decides how store names and contents are migrated in all
		// later phases.
		EStorageSystemVersion sourceVersion = extractVersionEntry(zis);
		TransactionHandler transactionHandler = new TransactionHandler();
		// All writes go through the transaction handler and become visible only at the commit at
		// the end; an exception in any phase skips that commit.
		PartitionedStorageSystem rootStorageSystem = transactionHandler.decorate(parameters.getRootStorageSystem());
		StorageMigrator storageMigrator = new StorageMigrator(sourceVersion);
		// Store data is written through the migrator so contents from older storage versions are
		// converted while they are imported.
		PartitionedStorageSystem migratorStorageSystem = storageMigrator.decorate(rootStorageSystem);

		// Global data is imported before projects, so global configuration written by this import
		// is already stored when projects are created.
		if (parameters.isImportGlobalData()) {
			importGlobalData(inputStream, rootStorageSystem, parameters.getSpecificationLoader(), migratorStorageSystem,
					sourceVersion, parameters.getLogger(), storageMigrator, backupFileVersions);
		}
		// Project creation and project store import both reset the stream themselves.
		importProjects(inputStream, rootStorageSystem, migratorStorageSystem, parameters, storageMigrator,
				backupFileVersions);
		// Batched migrations must be flushed before the commit, or their pending writes would not
		// be part of the transaction.
		storageMigrator.flushBatchMigrations();

		transactionHandler.commit();
		// The alias cache is invalidated after the commit because this import may have created or
		// replaced projects.
		ProjectIndex.invalidateAliasCache();
	}

	/**
	 * Returns a list of {@link EBackupZipFileVersion}s that are newer than the given
	 * version.
	 * 
	 * A version x is newer than a version y if y is located before x in
	 * {@link EBackupZipFileVersion}. I.e., versions are ordered chronologically
	 * (oldest first).
	 */
	public static List<EBackupZipFileVersion> getNewerBackupFileVersions(EBackupZipFileVersion backupZipFileVersion) {
		EBackupZipFileVersion[] versions = EBackupZipFileVersion.values();
		List<EBackupZipFileVersion> newerVersions = new ArrayList<>();
		// Versions are ordered oldest first, so everything after the given ordinal is newer; for
		// the last constant the loop does not run and the list is empty.
		int currentVersionIndex = backupZipFileVersion.ordinal() + 1;
		while (currentVersionIndex < versions.length) {
			newerVersions.add(versions[currentVersionIndex++]);
		}
		return newerVersions;
	}

	/**
	 * Restores global data.
	 */
	private static void importGlobalData(InputStream inputStream, PartitionedStorageSystem rootStorageSystem,
			SpecificationLoader specificationLoader, PartitionedStorageSystem migratorStorageSystem,
			EStorageSystemVersion sourceVersion, ILogger logger, StorageMigrator storageMigrator,
			List<EBackupZipFileVersion> backupFileVersions) throws IOException, StorageException, ServiceException {
		// Each phase scans the whole archive for its own entries, so the stream is rewound before
		// every phase.
		inputStream.reset();
		importCustomFindingsAndMetrics(new MigratedZipInputStream(inputStream, backupFileVersions), logger);
		inputStream.reset();
		importGlobalBackupData(new MigratedZipInputStream(inputStream, backupFileVersions), migratorStorageSystem,
				sourceVersion, storageMigrator);
		inputStream.reset();
		// Analysis profiles and threshold configurations are written to the root storage system,
		// not through the migrator, because they are parsed from XML instead of copied as raw
		// store data.
		importAnalysisProfiles(new MigratedZipInputStream(inputStream, backupFileVersions), rootStorageSystem,
				specificationLoader);
		inputStream.reset();
		importThresholdConfigurations(new MigratedZipInputStream(inputStream, backupFileVersions), rootStorageSystem,
				specificationLoader);
	}

	/**
	 * Restores the custom external metrics and the custom finding descriptions
	 * and groups of analysis tools.
	 */
	public static void importCustomFindingsAndMetrics(MigratedZipInputStream zis, ILogger logger)
			throws InternalServiceException {
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String entryName = entry.getName();

				// Any entry that is not the metrics file is checked against the tool file paths;
				// entries matching none of them are skipped.
				if (entryName.equals("custom-external-metrics/metric-entries.json")) {
					importBackupFile(zis, CustomExternalMetricsConfiguration.getCustomExternalMetricsFile(), logger);
				} else {
					importFindingsForAnalysisTools(zis, logger, entryName);
				}
			}

		} catch (IOException e) {
			// A read error here means the archive itself is damaged, so it is reported as an
			// invalid ZIP instead of as an I/O failure.
			throw new InternalServiceException("Invalid backup ZIP format: " + e.getMessage(), e);
		}
	}

	/**
	 * Imports custom descriptions and groups for analysis tools
	 */
	private static void importFindingsForAnalysisTools(MigratedZipInputStream zis, ILogger logger, String entryName)
			throws IOException {
		// One entry can match at most one path per tool; entries that match no tool are ignored.
		for (EAnalysisTool tool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			if (entryName.equals(ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsWorkspacePath(tool))) {
				importBackupFile(zis, ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsFile(tool),
						logger);
			} else if (entryName.equals(ExternalAnalysisFindingsConfiguration.getExternalFindingGroupsWorkspacePath(tool))) {
				importBackupFile(zis, ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(tool), logger);
			}
		}
	}

	/** Imports a single file from the backup ZIP */
	private static void importBackupFile(MigratedZipInputStream zis, File fileToImportTo, ILogger logger)
			throws IOException {
		// An existing file is kept under a name with a timestamp, so repeated imports never
		// overwrite earlier backups. The log message omits the timestamp from the name.
		if (fileToImportTo.exists()) {
			logger.warn("File " + fileToImportTo.getAbsolutePath() + " already exists. Creating a backup under '"
					+ fileToImportTo.getAbsolutePath() + ".bak' before overwriting it.");
			FileSystemUtils.renameFileTo(fileToImportTo,
					new File(fileToImportTo.getAbsolutePath() + "." + System.currentTimeMillis() + ".bak"));
		}
		// The ZipInputStream is positioned at the current entry, so this reads only that entry's
		// bytes.
		FileSystemUtils.writeFileBinary(fileToImportTo, FileSystemUtils.readStreamBinary(zis));
	}

	/**
	 * Restores all analysis profiles from the given zip file.
	 */
	private static void importAnalysisProfiles(MigratedZipInputStream zis, PartitionedStorageSystem rootStorageSystem,
			SpecificationLoader specificationLoader) throws StorageException, IOException, ServiceException {
		AnalysisProfileIndex analysisProfileIndex = new SchemaAwareStorageSystem(
				IndexUtils.getGlobalPartition(rootStorageSystem)).openGlobalIndex(AnalysisProfileIndex.class, null);

		importXmlConfigurationEntries(zis, "__analysis_profiles/",
				data -> AnalysisProfileUtils.createAnalysisProfile(data, analysisProfileIndex, specificationLoader));
	}

	/**
	 * Imports all stored threshold configurations.
	 */
	private static void importThresholdConfigurations(MigratedZipInputStream zis,
			PartitionedStorageSystem rootStorageSystem, SpecificationLoader specificationLoader) throws StorageException,
			IOException, ServiceException {
		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = new SchemaAwareStorageSystem(
				IndexUtils.getGlobalPartition(rootStorageSystem))
						.openGlobalIndex(MetricThresholdConfigurationIndex.class, null);

		// Every configuration is stored before any is validated, so configurations in the same
		// backup that depend on each other can be validated once all exist.
		List<MetricThresholdConfiguration> configurationsToValidate = importXmlConfigurationEntries(zis,
				"__threshold_configurations/",
				data -> storeThresholdConfigurationWithoutValidation(specificationLoader,
						metricThresholdConfigurationIndex, data));

		// If validation fails, the configurations are already stored; only the missing transaction
		// commit keeps them from being persisted.
		try {
			validateConfigurationsAfterImport(specificationLoader, metricThresholdConfigurationIndex,
					configurationsToValidate);
		} catch (MetricThresholdConfigurationException e) {
			throw new InternalServiceException("Configuration is invalid: " + e.getMessage(), e);
		}
	}

	/** Stores a threshold configuration but does not perform validation */
	private static MetricThresholdConfiguration storeThresholdConfigurationWithoutValidation(
			SpecificationLoader specificationLoader,
			MetricThresholdConfigurationIndex metricThresholdConfigurationIndex, byte[] data)
					throws ServiceException {
		return MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(data,
				metricThresholdConfigurationIndex, specificationLoader, false);
	}

	/**
	 * Validates all imported configurations using
	 * {@link MetricThresholdConfigurationUtils}.
	 */
	private static void validateConfigurationsAfterImport(SpecificationLoader specificationLoader,
			MetricThresholdConfigurationIndex metricThresholdConfigurationIndex,
			List<MetricThresholdConfiguration> configurationsToValidate) throws StorageException,
					InternalServiceException, MetricThresholdConfigurationException {
		for (MetricThresholdConfiguration thresholdConfiguration : configurationsToValidate) {
			MetricThresholdConfigurationUtils.validateMetricThresholdConfiguration(thresholdConfiguration,
					specificationLoader, metricThresholdConfigurationIndex);
		}
	}

	/**
	 * Imports XML configuration entries from ZIP inside the given folder by
	 * invoking storeEntryFunction for each configuration found.
	 * 
	 * @return the list of stored configuration objects
	 */
	private static <T> List<T> importXmlConfigurationEntries(MigratedZipInputStream zis, String folderPrefix,
			CollectionUtils.FunctionWithException<byte[], T, ServiceException> storeEntryFunction) throws IOException, ServiceException {

		List<T> result = new ArrayList<>();

		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			String storeName = entry.getName();
			// Directories, entries outside the folder and operating system clutter are skipped;
			// entries under the folder but nested deeper are still imported.
			if (!storeName.startsWith(folderPrefix) || entry.isDirectory() || isSystemFileEntry(storeName)) {
				continue;
			}

			byte[] data = FileSystemUtils.readStreamBinary(zis);
			try {
				result.add(storeEntryFunction.apply(data));
			} catch (ServiceException e) {
				// The folder prefix is removed from the message so the error names only the
				// configuration file, for example "a.xml" for "__threshold_configurations/a.xml".
				String fileName = StringUtils.stripPrefix(storeName, folderPrefix);
				throw new InternalServiceException("Error importing configuration '" + fileName + "': " + e.getMessage(),
						e);
			}
		}
		return result;
	}

	/**
	 * Extracts the version of the backed up storage system from the zip file's
	 * version entry.
	 * 
	 * @throws InternalServiceException
	 *             if the zip stream does not contain a version entry or the version
	 *             entry refers to an unknown/unsupported version.
	 */
	public static EStorageSystemVersion extractVersionEntry(ZipInputStream zis) throws InternalServiceException {
		String versionString = extractEntryAsString(zis, "Melnevo-Version");
		// Without a storage version the data cannot be migrated, so the import is aborted.
		if (versionString == null) {
			throw new InternalServiceException("Missing version entry!");
		}
		EStorageSystemVersion version = EnumUtils.valueOf(EStorageSystemVersion.class, versionString);
		if (version == null) {
			throw new InternalServiceException("Unknown/unsupported version: " + versionString);
		}
		return version;
	}

	/**
	 * Extracts the version of the file path structure from the zip file's version
	 * entry. Returns {@link EBackupZipFileVersion}.FILE_VERSION_V1 when no
	 * version entry is contained.
	 * 
	 * @throws InternalServiceException
	 *             if the zip stream is invalid or the version entry refers to an
	 *             unknown/unsupported version.
	 */
	public static EBackupZipFileVersion extractFilePathVersionEntry(ZipInputStream zis)
			throws InternalServiceException {
		String versionString = extractEntryAsString(zis, "Backup-Zip-File-Version");
		// Archives written before this entry existed have no such entry and are treated as the
		// oldest path layout.
		if (versionString == null) {
			return EBackupZipFileVersion.FILE_VERSION_V1;
		}
		EBackupZipFileVersion version = EnumUtils.valueOf(EBackupZipFileVersion.class, versionString);
		if (version == null) {
			throw new InternalServiceException("Unknown/unsupported file path version: " + versionString);
		}
		return version;
	}

	/**
	 * Extracts the entry with the given name from the given {@link ZipInputStream}
	 * decoded as String
	 * 
	 * @throws InternalServiceException
	 *             if the zip stream is invalid
	 */
	private static String extractEntryAsString(ZipInputStream zis, String entryName) throws InternalServiceException {
		byte[] versionContent = null;
		try {
			ZipEntry entry;
			// The scan stops at the first entry with a matching name; if there is none, the stream
			// is read to its end and the content stays null.
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.getName().equals(entryName)) {
					versionContent = FileSystemUtils.readStreamBinary(zis);
					break;
				}
			}
		} catch (IOException e) {
			throw new InternalServiceException("Invalid backup ZIP format: " + e.getMessage(), e);
		}
		// A null content is expected to come back as null so callers can detect a missing entry.
		return StringUtils.bytesToString(versionContent);
	}

	/**
	 * Restores all path-agnostic stores from the given zip file into the global
	 * storage system.
	 */
	private static void importGlobalBackupData(MigratedZipInputStream zis, PartitionedStorageSystem rootStorageSystem,
			EStorageSystemVersion sourceVersion, StorageMigrator storageMigrator)
			throws IOException, InternalServiceException, StorageException, ServiceException {
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			String storeName = entry.getName();
			if (!isStoreFile(storeName)) {
				continue;
			}
			// Store names are mapped to their current names first, so both the deletion check and
			// the schema check use the current name.
			String newStoreName = StorageMigrator.getStoreName(storeName, sourceVersion);
			if (StorageMigrator.hasBeenDeleted(newStoreName)) {
				continue;
			}
			// Only top-level entries reach this point, and each one is a store of the global
			// partition.
			importGlobalStore(zis, newStoreName, IndexUtils.getGlobalPartition(rootStorageSystem), storageMigrator);
		}
	}

	/**
	 * Does the given zip zipEntry point to a store in the configured schema of
	 * the backed up storage system?
	 */
	public static boolean isStoreFile(String pathInsideZipFile) {
		// Project stores and configuration folders contain a slash and are excluded here; version
		// markers and finding files also sit at the top level and must be excluded by name.
		return pathInsideZipFile.indexOf('/') == -1 && !pathInsideZipFile.startsWith(".") // we want none of the "hidden"
																						 // files like .lock
				&& !"Melnevo-Version".equals(pathInsideZipFile)
				&& !"Backup-Zip-File-Version".equals(pathInsideZipFile)
				&& !pathInsideZipFile.endsWith("-finding-descriptions.json")
				&& !pathInsideZipFile.endsWith("-finding-groups.json");
	}

	/**
	 * Imports a global store from the given zip to the global storage system.
	 */
	private static void importGlobalStore(MigratedZipInputStream zis, String storeName,
			SchemaAwareStorageSystem globalStorageSystem, StorageMigrator storageMigrator)
			throws StorageException, IOException, ServiceException {
		// A store missing from the global schema aborts the whole import, whereas an unknown
		// project store only logs an error.
		if (globalStorageSystem.getSchema().getEntry(storeName) == null) {
			throw new InternalServiceException("Store '" + storeName + "' from backup not configured");
		}
		IStore store = globalStorageSystem.openStore(storeName);
		StorageUtils.importStore(store, new DataInputStream(zis));
		// Migrations are flushed after each store so batched writes do not pile up across stores.
		storageMigrator.flushBatchMigrations();
	}

	/**
	 * Restores all project stores from the given zip file, creating the projects
	 * first if requested by the parameters.
	 */
	private static void importProjects(InputStream inputStream, PartitionedStorageSystem rootStorageSystem,
			PartitionedStorageSystem migratorStorageSystem, BackupReadingParameters parameters, StorageMigrator storageMigrator,
			List<EBackupZipFileVersion> backupFileVersions)
					throws IOException, StorageException, ServiceException, TriggerCompilationException, ProjectConfigurationException {
		if (parameters.isCreateProjects()) {
			inputStream.reset();
			createProjectsFromBackup(new MigratedZipInputStream(inputStream, backupFileVersions), rootStorageSystem,
					parameters);
		}
		inputStream.reset();
		importProjectBackupData(new MigratedZipInputStream(inputStream, backupFileVersions), migratorStorageSystem,
				storageMigrator, parameters);
	}

	/**
	 * Creates all projects from backup based on their {@value #PROJECT_CONFIG_SUFFIX}
	 * files inside the backup.
	 */
	private static void createProjectsFromBackup(MigratedZipInputStream zis, PartitionedStorageSystem rootStorageSystem,
			BackupReadingParameters parameters)
					throws IOException, InternalServiceException, StorageException, ServiceException, TriggerCompilationException, ProjectConfigurationException {
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			// Global folders may also contain entries ending with the config suffix, so they are
			// excluded first.
			if (!isGlobalDataPath(entry.getName()) && entry.getName().endsWith(PROJECT_CONFIG_SUFFIX)) {
				byte[] data = FileSystemUtils.readStreamBinary(zis);
				ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromXml(data,
						ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");

				String[] parts = entry.getName().split("/");
				// The folder name is used later as the partition key for the project's stores, so
				// it must equal the ID in the configuration.
				if (!parts[0].equals(projectConfiguration.getId())) {
					throw new ProjectConfigurationException("Project ID in Project-Config (" + projectConfiguration.getId()
							+ ") does not match folder name (" + parts[0] + ")");
				}

				new ProjectCreator(rootStorageSystem, parameters.getSpecificationLoader())
						.createProject(projectConfiguration, !parameters.isSkipValidation());
			}
		}
	}

	/**
	 * Restores all path-agnostic stores from the given zip file into the specified
	 * project storage system.
	 */
	private static void importProjectBackupData(MigratedZipInputStream zis, PartitionedStorageSystem rootStorageSystem,
			StorageMigrator storageMigrator, BackupReadingParameters parameters)
					throws IOException, InternalServiceException, StorageException, ServiceException {
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			if (entry.isDirectory()) {
				continue;
			}
			String entryName = entry.getName();

			// Top-level entries, project configs, global folders and system files are not project
			// stores.
			if (entryName.indexOf('/') == -1 || entryName.endsWith(PROJECT_CONFIG_SUFFIX) || isGlobalDataPath(entryName)
					|| isSystemFileEntry(entryName)) {
				continue;
			}
			String[] parts = entryName.split("/");
			// Project stores must be exactly "<project>/<store>"; deeper nesting aborts the
			// import.
			if (parts.length != 2) {
				throw new InternalServiceException(
						"Expected 2 parts in path of project store in backup: " + entryName);
			}
			String storeName = parts[1];
			if (StorageMigrator.hasBeenDeleted(storeName)) {
				continue;
			}
			importProjectStore(zis, parts[0], storeName, rootStorageSystem, parameters, storageMigrator);
		}
	}

	/**
	 * Whether the given zip entry belongs to the global data of the backup.
	 */
	private static boolean isGlobalDataPath(String zipEntryName) {
		return StringUtils.startsWithOneOf(zipEntryName, BackupWriter.GLOBAL_DATA_PREFIXES);
	}

	/**
	 * Filters entries like <b>__MACOSX/</b> or other MAC-related OX file system
	 * files.
	 */
	private static boolean isSystemFileEntry(String entryName) {
		return entryName.startsWith("__MACOSX") || entryName.endsWith(".DS_Store") || entryName.endsWith("~");
	}

	/**
	 * Imports a project store, unless the given project is unknown.
	 */
	private static void importProjectStore(MigratedZipInputStream zis, String project, String storeName,
			PartitionedStorageSystem rootStorageSystem, BackupReadingParameters parameters, StorageMigrator storageMigrator)
					throws StorageException, IOException {
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystem);
		// Stores of projects that do not exist (not created by this import and not already
		// present) are skipped with an error instead of failing the import.
		if (projectIndex.getValue(project) == null) {
			parameters.getLogger().error("Ignored store for non-existing project " + project);
			return;
		}
		IStorageSystem projectStorageSystem = rootStorageSystem.getPartition(project);
		SchemaAwareStorageSystem schemaAwareStorageSystem = new SchemaAwareStorageSystem(projectStorageSystem);
		if (schemaAwareStorageSystem.getSchema().getEntry(storeName) == null) {
			parameters.getLogger().error("Ignored store " + storeName + " (not configured in project " + project + ")");
			return;
		}
		IStore store = projectStorageSystem.openStore(storeName);

		// The consistency check only runs when importing into existing projects, because only then
		// can imported results be mixed with data already in the store.
		if (storeName.equals("external-analysis-results") && !parameters.isCreateProjects()) {
			importExternalAnalysisResultsIndex(zis, project, storeName, rootStorageSystem, parameters, storageMigrator,
					projectStorageSystem, store);
		} else {
			StorageUtils.importStore(store, new DataInputStream(zis));
			storageMigrator.flushBatchMigrations();
		}
	}

	/**
	 * Import the external analysis results index, and ensure no inconsistent state
	 * is created.
	 */
	private static void importExternalAnalysisResultsIndex(MigratedZipInputStream zis, String project, String storeName,
			PartitionedStorageSystem rootStorageSystem, BackupReadingParameters parameters, StorageMigrator storageMigrator,
			IStorageSystem rawProjectStorageSystem, IStore migratingOutputStore) throws IOException, StorageException {
		InMemoryStore importStore = new InMemoryStore();
		// The backup is first migrated into memory so it can be checked before replacing stored
		// data.
		IStore migratingImportStore = storageMigrator.createMigrationStoreChain(importStore, storeName, false);
		StorageUtils.importStore(migratingImportStore, new DataInputStream(zis));
		storageMigrator.flushBatchMigrations();

		IStore tempOriginalStore = new InMemoryStore();
		// The current store content is saved so it can be restored if the combined data turns out
		// inconsistent.
		StorageUtils.copyStore(migratingOutputStore, tempOriginalStore);
		// The imported data is copied over the existing store and then checked as a whole.
		StorageUtils.copyStore(importStore, migratingOutputStore);
		CompressingStore compressingOutputStore = new CompressingStore(migratingOutputStore);
		Map<String, Long> inconsistentCommitsByBranch = ExternalAnalysisResultIndexRepairer
				.validateStore(compressingOutputStore, parameters.getLogger());

		if (inconsistentCommitsByBranch.isEmpty()) {
			// We have nothing todo if there is nothing wrong.
			return;
		}

		// Without repair permission, an inconsistency aborts the import; the transaction is not
		// committed, so nothing is persisted.
		if (!parameters.isRepairExternalResults()) {
			throw new StorageException("Found inconsistency in '" + storeName + "' store in project "
					+ project + ". See service log for details.");
		}

		ExternalAnalysisResultIndexRepairer.performRollbackForInconsistentBranches(compressingOutputStore,
				inconsistentCommitsByBranch);

		// After the rollback, the original content is restored and the imported results are merged
		// only for the inconsistent branches.
		StorageUtils.copyStore(tempOriginalStore, migratingOutputStore);
		ExternalAnalysisResultIndexRepairer.merge(inconsistentCommitsByBranch, new CompressingStore(importStore),
				rawProjectStorageSystem, IndexUtils.getGlobalPartition(rootStorageSystem), project, parameters.getLogger());
	}

}
