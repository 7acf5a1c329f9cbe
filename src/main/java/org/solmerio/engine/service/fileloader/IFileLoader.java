package org.solmerio.engine.service.fileloader;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;

/**
 * This interface loads a file into the storage system
 * 
 */
public interface IFileLoader {

	/**
	 * Loads a file into the storage system
	 * 
	 * @param file
	 *            The file to be loaded
	 * @param storageSystem
	 *            The partitioned storage system to load the file into
	 * @param specificationLoader
	 *            a specification loader to use
	 * @return The version timestamp of loaded files
	 * 
	 * @throws IOException
	 *             A data input error
	 */
	public String loadFile(File file, PartitionedStorageSystem storageSystem,
			SpecificationLoader specificationLoader) throws IOException;

}
