package com.melnevo.index.dashboard.templates;

import com.melnevo.core.migration.MelnevoVersionContainer;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;

/** Utility methods for dashboard templates. */
public class DashboardTemplateUtils {

	/**
	 * Reads a dashboard template from its versioned XML export (migrating older versions) and stores it under its
	 * qualified name, replacing a template of the same name.
	 */
	public static void saveDashboardTemplate(byte[] templateData, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, InternalServiceException {
		// The data is parsed and migrated to the current version before the index is opened, so
		// unreadable data fails before the store is touched.
		DashboardTemplateDescriptor descriptor = MelnevoVersionContainer.fromXml(templateData,
				DashboardTemplateDescriptor.class, EDashboardTemplateDescriptorVersion.CURRENT_VERSION,
				"dashboard template");
		DashboardTemplateIndex templateIndex = globalStorageSystem.openGlobalIndex(DashboardTemplateIndex.class, null);
		// Overwrites any template stored under the same owner/name key.
		templateIndex.setValue(descriptor.getQualifiedName(), descriptor);
	}
}
