/*
 * Loads a project definition from a text file. The content is parsed from XML into a
 * ProjectConfiguration at the current configuration version, and then ProjectCreator builds the
 * project in the main storage system. Only these two steps run inside the try, so parse and
 * creation errors become IOException naming the file.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Loads project configuration data into MELNEVO index. */
public class ProjectFileLoader implements IFileLoader {

	/** The file extension for this file type. */
	public static final String EXTENSION = "tsproject";

	@Override
	public String loadFile(File file, PartitionedStorageSystem mainStorageSystem,
			SpecificationLoader specificationLoader) throws IOException {

		// Read errors are thrown here as plain IOException before any parsing, so no project is
		// created when the file cannot be read.
		String projectFile = FileSystemUtils.readFile(file);
		try {
			ProjectConfiguration projectConfiguration = MelnevoVersionContainer
					.fromXml(projectFile, ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION,
							"project configuration");

			new ProjectCreator(mainStorageSystem, specificationLoader).createProject(projectConfiguration);
		} catch (InternalServiceException | StorageException | TriggerCompilationException
				| ProjectConfigurationException e) {
			// The cause is kept so that callers can tell which of the four failure types occurred.
			throw new IOException("Failed to load project from file: " + file, e);
		}

		return "Successfully loaded: " + file;
	}

}
