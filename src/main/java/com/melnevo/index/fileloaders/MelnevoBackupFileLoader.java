/*
 * Imports a complete backup archive from a file into the main storage system by streaming it to
 * BackupReader with setImportGlobalData set to true. On success it returns a message naming the
 * file.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupReadingParameters;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.logging.SimpleLogger;

/** File loader used to import complete Melnevo backups. */
public class MelnevoBackupFileLoader implements IFileLoader {

	/** The file extension for this file type. */
	public static final String EXTENSION = "zip";

	@Override
	public String loadFile(File file, PartitionedStorageSystem mainStorageSystem,
			SpecificationLoader specificationLoader) throws IOException {
		// The buffered stream is closed by try-with-resources whether the import succeeds or
		// throws.
		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
			BackupReader.importBackupData(inputStream,
					new BackupReadingParameters(mainStorageSystem, specificationLoader, new SimpleLogger())
							.setImportGlobalData(true));
		} catch (StorageException | ServiceException | TriggerCompilationException
				| ProjectConfigurationException e) {
			// The four checked failure types of the import are wrapped in IOException, the only
			// checked type loadFile may throw, and the original is kept as the cause.
			throw new IOException("Could not import backup: " + file, e);
		}
		return "Successfully loaded: " + file;
	}

}
