/*
 * Declares the global index "dashboard-templates", which stores DashboardTemplateDescriptor values
 * by serialization with compressed, backed-up storage. DashboardTemplateUtils writes templates
 * into it under their qualified name.
 */
package com.melnevo.index.dashboard.templates;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global index of the dashboard templates, keyed by their qualified name. */
@AIndex(name = DashboardTemplateIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class DashboardTemplateIndex extends SerializationBasedValueIndexBase<DashboardTemplateDescriptor>
		implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "dashboard-templates";

	/** Constructor. */
	public DashboardTemplateIndex(IStore store) {
		super(store);
	}
}
