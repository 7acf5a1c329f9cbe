/*
 * Holds the per-request context handed to services: permissions, user, project name, logger,
 * server configuration, specification loader and storage systems. The constructor derives the
 * global partition from the root storage system and opens the project's storage system when a
 * project name is given. This work happens once, so the getters only return fields. Construction
 * fails with StorageException if either storage system cannot be obtained.
 */
package org.solmerio.engine.service.handler;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;

/** Implementation. */
class SolmeRioServiceInfo implements ISolmeRioServiceInfo {

	/**
	 * Taken from the root storage system in the constructor, not passed in.
	 */
	private final SchemaAwareStorageSystem globalStorageSystem;

	private final ISolmeRioLogger logger;

	private final SpecificationLoader specificationLoader;

	private final PartitionedStorageSystem rootStorageSystem;

	private final ServerConfiguration serverConfiguration;

	/** Permissions for the current file/request. */
	private final ServicePermissions permissions;

	private final User user;

	private final String projectName;
	
	/**
	 * Null when no project name was given, so callers must check it before use.
	 */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** Constructor. */
	public SolmeRioServiceInfo(ServicePermissions permissions,
			PartitionedStorageSystem rootStorageSystem, String projectName,
			User user, SpecificationLoader specificationLoader,
			ServerConfiguration serverConfiguration, ISolmeRioLogger logger)
			throws StorageException {
		this.permissions = permissions;
		this.rootStorageSystem = rootStorageSystem;
		this.globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystem);
		this.projectName = projectName;
		this.user = user;
		// A target without a project, such as one for which determineProject returns a null name,
		// gets no project storage; with a name, opening it may throw StorageException and abort
		// construction.
		if (projectName == null) {
			this.projectStorageSystem = null;
		} else {
			this.projectStorageSystem = IndexUtils.openProjectStorageSystem(
						rootStorageSystem, projectName);
		}
		this.specificationLoader = specificationLoader;
		this.serverConfiguration = serverConfiguration;
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public ServicePermissions getPermissions() {
		return permissions;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized ISolmeRioLogger getLogger() {
		return logger;
	}

	/** {@inheritDoc} */
	@Override
	public String getProjectName() {
		return projectName;
	}

	/** {@inheritDoc} */
	@Override
	public User getUser() {
		return user;
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public SpecificationLoader getSpecificationLoader() {
		return specificationLoader;
	}

	/** {@inheritDoc} */
	@Override
	public PartitionedStorageSystem getRootStorageSystem() {
		return rootStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public ServerConfiguration getServerConfiguration() {
		return serverConfiguration;
	}
	
}
