package com.melnevo.index.architecture.metrics;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Maps the uniform path of each source file to the architecture artifact paths
 * (component path combined with the file path) under which its metrics appear.
 */
@AIndex(name = MetricsToArchitectureMetricsMappingIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class MetricsToArchitectureMetricsMappingIndex extends SerializationBasedValueIndexBase<ArrayList<String>>
		implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "metrics-to-architecture-metrics-mapping";

	/** Constructor. */
	public MetricsToArchitectureMetricsMappingIndex(IStore store) {
		// The synchronizers bind this index through the literal
		// "metrics-to-architecture-metrics-mapping" in their parameter annotations. That text has
		// to follow any change of INDEX_NAME.
		super(store);
	}
}
