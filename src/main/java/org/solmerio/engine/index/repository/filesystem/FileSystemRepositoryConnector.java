package org.solmerio.engine.index.repository.filesystem;

import java.io.File;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * The FileSystemRepositoryConnector creates a FileSystemRepositoryConnection,
 * which provides file contents and modified files for the given directory, and
 * saves all project specific information in an index.
 */
@ASolmeRioProcessor(description = "Creates a file system repository connection.")
public class FileSystemRepositoryConnector extends RepositoryConnectorBase {

	/** The location of the input directory. */
	@ASolmeRioFieldParameter(parameter = "base-directory", attribute = "path", optional = false, description = "The base directory")
	public File baseDirectory;

	/**
	 * Index of the wrapped cache.
	 */
	protected IStore fileSystemCacheIndex;

	/** The repository log index. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index", description = "The repository log index.")
	public RepositoryLogIndex repositoryLogIndex;

	/**
	 * Boolean flag for differentiating the content connector from the analysis
	 * code connector for projects which do not have an analysis code.
	 */
	@ASolmeRioFieldParameter(parameter = "hidden-element-connector", attribute = "value", description = "Whether this is a hidden element (i.e. no analysis code) connector.")
	public boolean hiddenElementConnector;

	/**
	 * Set the index of the cache.
	 */
	@ASolmeRioParameter(name = "fs-cache", minOccurrences = 1, maxOccurrences = 1, description = "The index providing the cache information.")
	public void setFileSystemCacheIndex(
			@ASolmeRioAttribute(name = "raw-store", description = "The index.") IStore index) {
		fileSystemCacheIndex = index;
	}

	/**
	 * {@inheritDoc} Uses the current time as timestamp.
	 */
	@Override
	protected IRepositoryConnection createConnection() {
		// Each connection gets the current time as its timestamp, which becomes its revision name
		// and change set date. Two connections created within the same millisecond would therefore
		// share a revision.
		long timestamp = DateUtils.getNow().getTime();
		// fileSystemCacheIndex is set through setFileSystemCacheIndex. Because minOccurrences is
		// 1, it is always present here.
		return new FileSystemRepositoryConnection(connectionIdentifier,
				baseDirectory, codePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport,
				timestamp, fileSystemCacheIndex, repositoryLogIndex,
				hiddenElementConnector);
	}

}
