package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/**
 * Gives access to the storage systems of a project and of the global partition.
 */
public interface IStorageInfo {

	/** Returns the storage system of the project. */
	SchemaAwareStorageSystem getProjectStorageSystem();

	/** Returns the global storage system. */
	SchemaAwareStorageSystem getGlobalStorageSystem();

	/** Returns the name of the project. */
	String getProjectName();
}
