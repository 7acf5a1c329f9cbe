package com.melnevo.index.repository.git;

import java.io.File;
import java.net.URL;

import org.solmerio.engine.index.repository.RepositoryException;
import org.eclipse.jgit.lib.Repository;

/** A definition for a {@link GitRepositoryBase} to identify it as submodule. */
public class GitSubModuleRepository extends GitRepositoryBase {

	/** Directory prefix for submodules. */
	private static final String SUB_MODULE_PATH_PREFIX = "__submodules";

	public GitSubModuleRepository(GitRepositoryConnection connection, URL location) throws RepositoryException {
		super(connection, location);
	}

	/**
	 * Returns the local directory where the submodule repositories will be
	 * checked out.
	 */
	@Override
	public File getLocalDirectory() {
		// Every submodule is placed under "<working dir>/<project id>/__submodules/<URL path>", so
		// submodules with the same URL path share a directory.
		String path = connection.getWorkingDirectory() + File.separator + connection.getProjectId() + File.separator
				+ SUB_MODULE_PATH_PREFIX + File.separator + location.getPath();
		return new File(path);
	}

	@Override
	protected ISubModuleRegistry createSubModuleRegistry() {
		// Submodules register their own submodules recursively.
		return new RecursiveSubModuleRegistry(this);
	}

	@Override
	protected Repository setUpFileRepository() throws RepositoryException {
		// Reuses an existing clone in the local directory and otherwise creates a bare clone
		// there.
		return GitUtils.cloneAndSetUpRepository(getLocalDirectory(), location,
				connection.getCredentials());
	}
}
