/*
 * Supplies the storing step for threshold configuration files. The base class reads the file bytes
 * and calls createConfiguration, which writes them into the global metric threshold configuration
 * index.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.error.ServiceException;

/** Loads a .tsthresholds file into the global metric threshold configuration index. */
public class MetricThresholdConfigurationLoader extends BinaryConfigurationLoaderBase {

	/** The file extension for this file type. */
	public static final String EXTENSION = "tsthresholds";

	@Override
	protected void createConfiguration(PartitionedStorageSystem mainStorageSystem,
			SpecificationLoader specificationLoader, byte[] fileContent) throws StorageException, ServiceException {
		// The global instance of the index is looked up by class from the main storage system on
		// every call.
		MetricThresholdConfigurationIndex metricThresholdIndex = IndexUtils.openGlobalIndex(mainStorageSystem,
				MetricThresholdConfigurationIndex.class);

		// Failures raised here are wrapped in IOException by the base class loadFile.
		MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(fileContent, metricThresholdIndex,
				specificationLoader, true);
	}
}
