package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Metric directory index holding the values of the hidden metrics (those not in the public schema), in the order of
 * the schema.
 */
@AIndex(name = HiddenMetricDirectoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class HiddenMetricDirectoryIndex extends MetricDirectoryIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "hidden-metrics-dir";

	/** Constructor. */
	public HiddenMetricDirectoryIndex(IStore store) {
		// The annotation declares compressed and branched storage. The constructor only passes the
		// store on to the base class.
		super(store);
	}
}
