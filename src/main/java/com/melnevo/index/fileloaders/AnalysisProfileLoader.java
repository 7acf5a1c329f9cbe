/*
 * Supplies the storing step for analysis profile files. The inherited loadFile reads the file
 * bytes and passes them here, where they are written into the analysis profile index.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.error.ServiceException;

/** Loads analysis profile configuration data into MELNEVO index. */
public class AnalysisProfileLoader extends BinaryConfigurationLoaderBase {

	/** The file extension for this file type. */
	public static final String EXTENSION = "tsanalysisprofile";

	@Override
	protected void createConfiguration(PartitionedStorageSystem mainStorageSystem,
			SpecificationLoader specificationLoader, byte[] fileContent) throws StorageException, ServiceException {
		// The index is opened from the main storage system on each call, so nothing is kept
		// between loads.
		AnalysisProfileIndex analysisProfileIndex = IndexUtils.openAnalysisProfileIndex(mainStorageSystem);

		// Storage and service failures raised here are turned into IOException by the base class.
		AnalysisProfileUtils.createAnalysisProfile(fileContent, analysisProfileIndex, specificationLoader);
	}
}
