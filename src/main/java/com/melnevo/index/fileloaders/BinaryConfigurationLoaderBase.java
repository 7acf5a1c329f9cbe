/*
 * Reads a configuration file fully into memory as bytes and hands them to a subclass to store.
 * loadFile is the fixed entry point, and createConfiguration is the step each subclass fills in.
 */
package com.melnevo.index.fileloaders;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** File loader backend for binary configuration files. */
public abstract class BinaryConfigurationLoaderBase implements IFileLoader {

	@Override
	public String loadFile(File file, PartitionedStorageSystem mainStorageSystem,
			SpecificationLoader specificationLoader) throws IOException {
		try {
			byte[] fileContent = FileSystemUtils.readFileBinary(file);
			createConfiguration(mainStorageSystem, specificationLoader, fileContent);
		} catch (StorageException | ServiceException e) {
			// Storage and service errors are wrapped so that callers see only IOException, with
			// the original kept as the cause. Read errors are already IOException and pass through
			// unchanged.
			throw new IOException("Failed loading configuration:" + e.getMessage(), e);
		}

		return "Successfully loaded: " + file;
	}

	/**
	 * Creates a configuration by loading the file content and storing it in the {@link PartitionedStorageSystem}.
	 */
	protected abstract void createConfiguration(PartitionedStorageSystem mainStorageSystem,
			SpecificationLoader specificationLoader, byte[] fileContent) throws StorageException, ServiceException;

}
