package com.melnevo.index.repository.git;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Registry to find and manage {@link GitSubModuleRepository}s and perform
 * operations on those transparently as part of for a parent
 * {@link GitRepositoryBase}.
 */
public interface ISubModuleRegistry {

	/**
	 * This method will crawl {@code .gitmodules} and register new
	 * {@link GitSubModuleRepository}s as well as cloning their repositories
	 * into their correct sub directories. If there are no submodules (any more)
	 * this method will do nothing.
	 * 
	 * Any submodules found or referenced by submodules (if they are also
	 * supposed to be crawled recursively) will also have {@link #initAndSynchronizeSubModules(Collection, int)} to set them up
	 * before this method returns.
	 */
	Set<String> crawl(RevCommit commit, String path, int recursionDepth) throws RepositoryException;

	/**
	 * Finds the correct submodule from the given path and returns the contents
	 * of the file in that submodule, if it exists.
	 */
	Optional<byte[]> getContent(String path, RevCommit commit, int recursionDepth, ILogger logger)
			throws RepositoryException;

	/**
	 * Goes through each submodule that is active in both commits, checks
	 * their changes and adds appropriate entries to the changeset.
	 */
	void createChangeEntries(RevCommit previousCommit, RevCommit currentCommit, RepositoryChangeSet changeSet, String previousPath,
							 String currentPath, int recursionDepth) throws RepositoryException;

	/**
	 * Makes sure each of the given submodules ({@code this} included) have been cloned and are registered reference
	 * correct repositories.
	 */
	void initAndSynchronizeSubModules(Collection<String> subModulePaths, int recursionDepth) throws RepositoryException;
}
