package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index holding the metric directories of file system resources present in a
 * project directory.
 */
@AIndex(name = "(dynamic)", options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class MetricDirectoryIndex extends MetricDirectoryIndexBase implements
		IProjectIndexWithDynamicName {

	/** The name of the index. */
	public static final String INDEX_NAME = "metrics-dir";

	/**
	 * Creates the index
	 */
	public MetricDirectoryIndex(IStore store) {
		// Serialization and prefix scans are inherited. This class only adds the name constant and
		// the storage options.
		super(store);
	}
}
