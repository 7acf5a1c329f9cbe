package com.melnevo.index.backup;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Writes backup ZIP archives from Melnevo stores.
 */
public class BackupWriter {

	/**
	 * The entry name used for the Melnevo version.
	 */
	public static final String MELNEVO_VERSION_ENTRY_NAME = "Melnevo-Version";

	/**
	 * The entry name used for the Backup ZIP file version. This version is written by the {@link #writeBackupZip}
	 * method.
	 */
	public static final String BACKUP_ZIP_FILE_VERSION_ENTRY_NAME = "Backup-Zip-File-Version";

	/**
	 * Prefix for the folder in the ZIP file containing all global data.
	 */
	private static final String GLOBAL_DATA_FOLDER_PREFIX = "__";

	/** The entry name used for the project configurations inside the backup. */
	public static final String PROJECT_CONFIGURATION_ENTRY_NAME = "Project-Config";

	/** The prefix for the folder in the ZIP file containing all analysis profiles. */
	public static final String ANALYSIS_PROFILE_ENTRY_PREFIX = GLOBAL_DATA_FOLDER_PREFIX + "analysis_profiles/";

	/** The prefix for the folder in the ZIP file containing all threshold configurations. */
	public static final String METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX =
			GLOBAL_DATA_FOLDER_PREFIX + "threshold_configurations/";

	/** All global data backup folders. */
	public static final String[] GLOBAL_DATA_PREFIXES = { ANALYSIS_PROFILE_ENTRY_PREFIX,
			METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX };

	/**
	 * Writes a full backup of all global data and projects to the given output stream, including project
	 * configurations. The entries are stored in a ZIP folder structure.
	 */
	public static void writeFullBackupZip(PartitionedStorageSystem rootStorageSystem, OutputStream out)
			throws StorageException, IOException {
		// Passing null as the project set means every project in the project index is written.
		writeBackupZip(rootStorageSystem, out, true, null);
	}

	/**
	 * Same as {@link #writeFullBackupZip(PartitionedStorageSystem, OutputStream)}, but only writes the stores for the
	 * given projects.
	 */
	public static void writeBackupZip(PartitionedStorageSystem rootStorageSystem, OutputStream out,
									  boolean includeGlobalData, Set<String> includedProjects)
			throws StorageException, IOException {
		// Try-with-resources closes the zip stream, which finishes the archive and also closes the
		// caller's output stream.
		try (ZipOutputStream zos = new ZipOutputStream(out)) {
			// Version entries are written first so that a reader can check the Melnevo and
			// backup format versions before it processes any store.
			writeVersionEntry(zos);
			// Global stores and external definition files are written only when requested; project
			// stores are always written.
			if (includeGlobalData) {
				writeGlobalStores(rootStorageSystem, zos);
			}
			writeProjectStores(rootStorageSystem, zos, includedProjects);
		}
	}

	/**
	 * Writes the {@link #MELNEVO_VERSION_ENTRY_NAME} entry, containing the Melnevo-Version, and the
	 * {@link #BACKUP_ZIP_FILE_VERSION_ENTRY_NAME} to a given zip entry.
	 */
	private static void writeVersionEntry(ZipOutputStream zos) throws IOException {
		ZipEntry zipEntry = new ZipEntry(MELNEVO_VERSION_ENTRY_NAME);
		zos.putNextEntry(zipEntry);
		// The enum constant name is stored, not an ordinal, so the entry stays readable when
		// constants are reordered.
		zos.write(StringUtils.stringToBytes(EStorageSystemVersion.CURRENT_VERSION.name()));
		zos.closeEntry();

		ZipEntry fileVersionEntry = new ZipEntry(BACKUP_ZIP_FILE_VERSION_ENTRY_NAME);
		zos.putNextEntry(fileVersionEntry);
		zos.write(StringUtils.stringToBytes(EBackupZipFileVersion.CURRENT_VERSION.name()));
		zos.closeEntry();
	}

	/**
	 * Writes all project stores for the given projects or all projects if {@code includedProjects} is {@code null}.
	 */
	private static void writeProjectStores(PartitionedStorageSystem rootStorageSystem, ZipOutputStream zos,
										   Set<String> includedProjects) throws StorageException, IOException {
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystem);
		for (String project : projectIndex.getAllKeys()) {

			// A null set selects all projects; a non-null empty set selects none.
			if (includedProjects != null && !includedProjects.contains(project)) {
				continue;
			}

			// explicitly write an entry for the directory to handle empty
			// projects
			writeDirectoryEntry(zos, project);

			IStorageSystem projectStorageSystem = rootStorageSystem.getPartition(project);
			writeProjectConfigurationEntry(zos, project, projectStorageSystem);
			// Only stores marked for backup in the project's schema are written, each under a
			// "project/store" entry name.
			for (String storeName : getProjectStoresToBackup(rootStorageSystem, project)) {
				writeStore(zos, project + "/" + storeName, projectStorageSystem.openStore(storeName));
			}
		}
	}

	/** Writes a directory entry to the given zip stream */
	private static void writeDirectoryEntry(ZipOutputStream zos, String directory) throws IOException {
		// The trailing slash is what marks a zip entry as a directory rather than an empty file.
		ZipEntry zipEntry = new ZipEntry(directory + "/");
		zos.putNextEntry(zipEntry);
		zos.closeEntry();
	}

	/** Writes the {@link #PROJECT_CONFIGURATION_ENTRY_NAME} entry containing the project configuration */
	private static void writeProjectConfigurationEntry(ZipOutputStream zos, String project,
													   IStorageSystem projectStorageSystem)
			throws StorageException, IOException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem);
		String xmlContent = MelnevoVersionContainer.toXml(configuration,
				EProjectConfigurationVersion.CURRENT_VERSION);

		// The configuration is stored as XML tagged with the current configuration version, so it
		// can be read back through the version container.
		ZipEntry zipEntry = new ZipEntry(project + "/" + PROJECT_CONFIGURATION_ENTRY_NAME);
		zos.putNextEntry(zipEntry);
		zos.write(StringUtils.stringToBytes(xmlContent));
		zos.closeEntry();
	}

	/**
	 * Writes the global data stores. In addition this adds all global configuration files written by
	 * {@link #writeExternalFindingsDefinitions} and {@link #writeExternalMetricsDefinitions}.
	 */
	private static void writeGlobalStores(PartitionedStorageSystem rootStorageSystem, ZipOutputStream zipOutputStream)
			throws StorageException, IOException {
		SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystem);

		for (String storeName : getStoresToBackup(globalStorageSystem.getSchema())) {
			// Analysis profiles and threshold configurations are exported as one XML file per
			// object instead of a raw store dump; every other backed-up global store is dumped as
			// is.
			switch (storeName) {
			case "analysis-profiles":
				writeAnalysisProfiles(zipOutputStream, globalStorageSystem.openGlobalIndex(
						AnalysisProfileIndex.class, null));
				break;
			case "metric-threshold-configurations":
				exportThresholdConfigurations(zipOutputStream,
						globalStorageSystem.openGlobalIndex(MetricThresholdConfigurationIndex.class, null));
				break;
			default:
				writeStore(zipOutputStream, storeName, globalStorageSystem.openStore(storeName));
				break;
			}
		}

		// External finding and metric definitions come from files rather than stores, so they are
		// appended after all global stores.
		writeExternalFindingsDefinitions(zipOutputStream);
		writeExternalMetricsDefinitions(zipOutputStream);
	}

	/**
	 * Writes all analysis profiles to the {@link #ANALYSIS_PROFILE_ENTRY_PREFIX } location.
	 */
	private static void writeAnalysisProfiles(ZipOutputStream zipOutputStream,
											  AnalysisProfileIndex analysisProfileIndex)
			throws StorageException, IOException {
		List<AnalysisProfile> analysisProfiles = analysisProfileIndex.getAllEntries().extractSecondList();

		Function<NamedConfigurableObjectBase, String> toXmlFunction =
				configuration -> MelnevoVersionContainer.toXml((AnalysisProfile) configuration,
						EAnalysisProfileVersion.CURRENT_VERSION);
		exportXmlConfiguration(zipOutputStream, analysisProfiles, ANALYSIS_PROFILE_ENTRY_PREFIX, "tsanalysisprofile",
				toXmlFunction);
	}

	/**
	 * Exports metric threshold configurations.
	 */
	private static void exportThresholdConfigurations(ZipOutputStream zipOutputStream,
													  MetricThresholdConfigurationIndex thresholdConfigurationIndex)
			throws StorageException, IOException {
		List<MetricThresholdConfiguration> configurationEntries =
				thresholdConfigurationIndex.getAllEntries().extractSecondList();

		Function<NamedConfigurableObjectBase, String> toXmlFunction =
				configuration -> MelnevoVersionContainer.toXml((MetricThresholdConfiguration) configuration,
						EMetricThresholdConfigurationVersion.CURRENT_VERSION);

		exportXmlConfiguration(zipOutputStream, configurationEntries, METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX,
				"tsthresholds", toXmlFunction);
	}

	/**
	 * Exports each configuration as its own XML file with a unique name into the {@code folderPrefix}.
	 */
	private static void exportXmlConfiguration(ZipOutputStream zipOutputStream,
											   List<? extends NamedConfigurableObjectBase> configurationEntries, String folderPrefix,
											   String fileExtension, Function<NamedConfigurableObjectBase, String> toXmlFunction)
			throws IOException {
		Set<String> usedNames = new HashSet<>();
		for (NamedConfigurableObjectBase configuration : configurationEntries) {
			// Names are made filename-safe first; two configurations can then map to the same
			// name, which the unique-name step resolves.
			String name = HttpRequestUtils.toSafeFilename(configuration.getName());
			name = StringUtils
					.createUniqueName(name, usedNames);
			// The chosen name must be recorded, or a later configuration with the same safe name
			// would produce a duplicate zip entry.
			usedNames.add(name);

			// Entry name is prefix, unique name and extension, for example
			// "__analysis_profiles/Default.tsanalysisprofile".
			ZipEntry zipEntry = new ZipEntry(folderPrefix + name + "." + fileExtension);
			zipOutputStream.putNextEntry(zipEntry);

			String xml = toXmlFunction.apply(configuration);
			zipOutputStream.write(StringUtils.stringToBytes(xml));

			zipOutputStream.closeEntry();
		}
	}

	/** Writes a store with a given name. */
	private static void writeStore(ZipOutputStream zipOutputStream, String storeName, IStore store) throws
			IOException,
			StorageException {
		ZipEntry zipEntry = new ZipEntry(storeName);
		zipOutputStream.putNextEntry(zipEntry);
		// The data stream is deliberately not closed, because closing it would close the shared
		// zip stream and end the whole archive.
		DataOutputStream dos = new DataOutputStream(zipOutputStream);
		StorageUtils.exportStore(store, dos);
		// Flush pushes any buffered bytes into the current entry before it is closed; without it
		// data could land in the next entry.
		dos.flush();
		zipOutputStream.closeEntry();
	}

	/**
	 * Returns the names of the stores within a single project that should be written to the backup.
	 */
	private static Set<String> getProjectStoresToBackup(PartitionedStorageSystem rootStorageSystem, String project)
			throws StorageException {
		IStorageSystem projectStorageSystem = rootStorageSystem.getPartition(project);
		// A new schema-aware view of the partition is created only to read its schema.
		IndexSchema projectSchema = new SchemaAwareStorageSystem(projectStorageSystem).getSchema();
		return getStoresToBackup(projectSchema);
	}

	/**
	 * Returns all store names which are annotated to be backed up (using the {@link EStorageOption#BACKUP} annotation).
	 */
	private static Set<String> getStoresToBackup(IndexSchema indexSchema) {
		Set<String> storesToBackup = new HashSet<>();
		for (String storeName : indexSchema.getEntryNames()) {
			SchemaEntry entry = indexSchema.getEntry(storeName);
			// Stores without the BACKUP storage option are left out of the archive entirely.
			if (entry.getStorageOptions().contains(EStorageOption.BACKUP)) {
				storesToBackup.add(storeName);
			}
		}
		return storesToBackup;
	}

	/** Writes all custom external metrics into a backup. */
	private static void writeExternalMetricsDefinitions(ZipOutputStream zipOutputStream) throws IOException {
		writeFileToBackup(zipOutputStream, CustomExternalMetricsConfiguration.getCustomExternalMetricsFile(),
				"custom-external-metrics/metric-entries.json");
	}

	/**
	 * Writes the external finding descriptions and group definitions of all custom findings tools into a backup.
	 */
	private static void writeExternalFindingsDefinitions(ZipOutputStream zipOutputStream) throws IOException {
		// Each custom findings tool contributes up to two files, its finding descriptions and its
		// group definitions.
		for (EAnalysisTool analysisTool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			writeFileToBackup(zipOutputStream,
					ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsFile(analysisTool),
					ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsWorkspacePath(analysisTool));

			writeFileToBackup(zipOutputStream,
					ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(analysisTool),
					ExternalAnalysisFindingsConfiguration.getExternalFindingGroupsWorkspacePath(analysisTool));
		}
	}

	/** Writes the given file, if it exists, to the given path in the backup. */
	private static void writeFileToBackup(ZipOutputStream zipOutputStream, File file, String storagePath)
			throws IOException {
		// A missing or null file is skipped silently, so tools without custom definitions add no
		// entry.
		if (file == null || !file.exists()) {
			return;
		}

		ZipEntry zipEntry = new ZipEntry(storagePath);
		zipOutputStream.putNextEntry(zipEntry);
		// The whole file is read into memory before writing.
		zipOutputStream.write(FileSystemUtils.readFileBinary(file));
		zipOutputStream.closeEntry();
	}

}
