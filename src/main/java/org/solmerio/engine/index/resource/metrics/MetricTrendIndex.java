package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Trend index storing the (public) metric values of each element per commit.
 */
@AIndex(name = "(dynamic)", options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class MetricTrendIndex extends TrendIndexBase<Object[]> implements IProjectIndexWithDynamicName {

	/** Constructor. */
	public MetricTrendIndex(IStore store) {
		// Values are Object arrays, written and read through the default valueToBytes and
		// bytesToValue of TrendIndexBase.
		super(store);
	}
}
