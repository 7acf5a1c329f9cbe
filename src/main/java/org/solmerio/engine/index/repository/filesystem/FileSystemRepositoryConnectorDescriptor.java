/*
 * Configures the local-directory connector for project creation. It names the blocks that retrieve
 * changes and update content, and gives each repository its own file system cache index, named
 * after the repository identifier.
 */
package org.solmerio.engine.index.repository.filesystem;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;

/**
 * Descriptor for connections to the file system.
 */
public class FileSystemRepositoryConnectorDescriptor extends
		FileSystemRepositoryConnectorDescriptorBase {

	/** Constructor */
	public FileSystemRepositoryConnectorDescriptor() {
		super("File System", "Reads files from a directory in the local file system.");

		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return "org.solmerio.engine.index.filesystem.FileSystemChangeRetriever";
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return "org.solmerio.engine.index.filesystem.FileSystemContentUpdater";
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Renames the file system cache index per repository.
	 */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {

		// The base class first checks the input directory and adds it as a block parameter, and
		// only then is the cache index renamed. For identifier "core", "fs-cache" becomes
		// "core-fs-cache".
		super.setCommonParameters(trigger);

		// the fs-cache index is renamed per repository
		trigger.renameIndex(FileSystemCacheIndex.INDEX_NAME, repositoryIdentifier + "-" +FileSystemCacheIndex.INDEX_NAME );
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// Creates the index under the same per-repository name that setCommonParameters renames
		// to, so the two must be changed together.
		proxy.createProjectIndex(FileSystemCacheIndex.class, repositoryIdentifier + "-" +FileSystemCacheIndex.INDEX_NAME);			
	}
}
