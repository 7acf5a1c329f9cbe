package com.melnevo.index.dashboard;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global index of the dashboards, keyed by their qualified name; historized to show the change history. */
@AIndex(name = DashboardIndex.INDEX_NAME, options = { EStorageOption.HISTORIZED, EStorageOption.COMPRESSED,
		EStorageOption.BACKUP })
public class DashboardIndex extends SerializationBasedValueIndexBase<DashboardDescriptor> implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "dashboards";

	/** Constructor. */
	public DashboardIndex(IStore store) {
		// The index name and the storage options (historized, compressed, backed up) come from the
		// annotation. Values are stored as serialized DashboardDescriptor objects.
		super(store);
	}
}
