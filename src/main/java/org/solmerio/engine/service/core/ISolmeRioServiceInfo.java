package org.solmerio.engine.service.core;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Interface providing information about a SolmeRio service.
 */
public interface ISolmeRioServiceInfo extends IStorageInfo {

	/** Returns the global storage system. */
	SchemaAwareStorageSystem getGlobalStorageSystem();

	/** Returns information on permissions. */
	ServicePermissions getPermissions();

	/** Returns the logger to use for module log output. */
	ILogger getLogger();

	/** Returns the project for which the execution takes place. */
	String getProjectName();

	/** Returns the user for which the execution takes place. */
	User getUser();

	/** Returns the local project storage system. */
	@Override
	SchemaAwareStorageSystem getProjectStorageSystem();

	/** The specification loader. */
	SpecificationLoader getSpecificationLoader();

	/** return the root storage system */
	PartitionedStorageSystem getRootStorageSystem();

	/** Get the server configuration. */
	ServerConfiguration getServerConfiguration();
}
