package com.melnevo.index.backup;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Container for all the different options available for reading a backup.
 */
public class BackupReadingParameters {

	/** The storage system to the new / old Melnevo project. */
	private final PartitionedStorageSystem rootStorageSystem;

	/** Special loader which is required to load any XML data. */
	private final SpecificationLoader specificationLoader;

	/** The logger. */
	private final ILogger logger;

	/**
	 * If global data should be imported.
	 */
	private boolean importGlobalData = false;

	/**
	 * If a project in the backup does not yet exist, create it in the new
	 * {@link #rootStorageSystem}.
	 */
	private boolean createProjects = true;

	/**
	 * If set, the backup validation will be skipped.
	 */
	private boolean skipValidation = false;

	/**
	 * If set, the external analysis results will be repaired.
	 */
	private boolean repairExternalResults = false;

	/**
	 * Caller must supply all three collaborators; the flags keep their defaults (no global data
	 * import, projects created, validation and repair off) until the setters change them.
	 */
	public BackupReadingParameters(PartitionedStorageSystem rootStorageSystem,
								   SpecificationLoader specificationLoader, ILogger logger) {
		this.rootStorageSystem = rootStorageSystem;
		this.specificationLoader = specificationLoader;
		this.logger = logger;
	}

	/**
	 * Defaults to false, so global data is only imported when a caller explicitly enables it.
	 */
	public boolean isImportGlobalData() {
		return importGlobalData;
	}

	/** Convenience method for setting whether global data is imported. */
	public BackupReadingParameters setImportGlobalData(boolean importGlobalData) {
		// Returns this so that several options can be set in one chained expression.
		this.importGlobalData = importGlobalData;
		return this;
	}

	/**
	 * Defaults to true, so projects missing from the target storage system are created unless
	 * disabled.
	 */
	public boolean isCreateProjects() {
		return createProjects;
	}

	/** Convenience method for setting whether projects are created. */
	public BackupReadingParameters setCreateProjects(boolean createProjects) {
		// Returns this for chaining, like the other setters.
		this.createProjects = createProjects;
		return this;
	}

	/**
	 * Returns the root storage system.
	 */
	public PartitionedStorageSystem getRootStorageSystem() {
		return rootStorageSystem;
	}

	public SpecificationLoader getSpecificationLoader() {
		return specificationLoader;
	}

	/** Returns the logger used to report the progress. */
	public ILogger getLogger() {
		return logger;
	}

	/**
	 * Get to check if backup validation will be skipped.
	 *
	 * @return {@code true} if validation is skipped, {@code false} otherwise.
	 */
	public boolean isSkipValidation() {
		return skipValidation;
	}

	/**
	 * Convenience method to set whether the backup validation should be skipped.
	 */
	public BackupReadingParameters setSkipValidation(boolean skipValidation) {
		// Returns this for chaining, like the other setters.
		this.skipValidation = skipValidation;
		return this;
	}

	/** Convenience method to set whether the external analysis results should be repaired. */
	public BackupReadingParameters setRepairExternalResults(boolean repairExternalResults) {
		// Returns this for chaining, like the other setters.
		this.repairExternalResults = repairExternalResults;
		return this;
	}

	/** Returns whether the external analysis results should be repaired. */
	public boolean isRepairExternalResults() {
		return repairExternalResults;
	}
}
