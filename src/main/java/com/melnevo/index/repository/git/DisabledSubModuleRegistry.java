package com.melnevo.index.repository.git;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.lib.commons.logging.ILogger;

/** Submodule registry used if submodules are not included: the repository is treated as having no submodules. */
public class DisabledSubModuleRegistry implements ISubModuleRegistry {

	/** Returns no paths. */
	@Override
	public Set<String> crawl(RevCommit commit, String path, int recursionDepth) {
		// Empty, so GitRepositoryBase.crawl adds nothing beyond its own tree walk. The recursion
		// depth is ignored.
		return Collections.emptySet();
	}

	/** Returns no content. */
	@Override
	public Optional<byte[]> getContent(String path, RevCommit commit, int recursionDepth, ILogger logger) {
		// Empty here means GitRepositoryBase.getContent reports a path missing from the parent
		// tree as absent.
		return Optional.empty();
	}

	/** Adds no changes. */
	@Override
	public void createChangeEntries(RevCommit previousCommit, RevCommit currentCommit, RepositoryChangeSet changeSet,
			String previousPath, String currentPath, int recursionDepth) {
		// no submodules, no changes
	}

	/** Does nothing. */
	@Override
	public void initAndSynchronizeSubModules(Collection<String> subModulePaths, int recursionDepth) {
		// no submodules to synchronize
	}
}
