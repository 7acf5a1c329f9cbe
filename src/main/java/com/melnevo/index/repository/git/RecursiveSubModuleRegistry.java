package com.melnevo.index.repository.git;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Implementation which handles submodules recursively.
 */
public class RecursiveSubModuleRegistry implements ISubModuleRegistry {

	/** Config file key of which URL to use for the repository. */
	private static final String CONFIG_URL_KEY = "url";
	/** Config file key of the path at which the submodule is located. */
	private static final String CONFIG_PATH_KEY = "path";

	/** Path of the git modules file in the parent repository. */
	private static final String GIT_MODULES_PATH = ".gitmodules";

	/**
	 * Used to read the .gitmodules content and object ids of the main repository, to create
	 * submodule repositories and to reach the logger.
	 */
	private final GitRepositoryBase parentRepository;

	/**
	 * Cache of submodule repositories keyed by URL, not by path, so two paths with the same URL
	 * share one repository. Entries are never removed.
	 */
	private final Map<String, GitSubModuleRepository> subModules = new HashMap<>();

	/**
	 * Constructor
	 *
	 * @param parentRepository
	 *            the repository which contains the submodules.
	 */
	public RecursiveSubModuleRegistry(GitRepositoryBase parentRepository) {
		this.parentRepository = parentRepository;
	}

	/**
	 * Returns all files present in the sub-modules of the given commit. The
	 * method returns paths within this repository, i.e. paths of sub-module
	 * files will be prefixed with the name/path of the sub-module.
	 * 
	 * @param commit
	 *            the commit
	 * @param basePath
	 *            the path within which any sub-modules should be placed
	 * @param recursionDepth remaining depth in which to recurse into submodules.
	 */
	@Override
	public Set<String> crawl(RevCommit commit, String basePath, int recursionDepth) throws RepositoryException {
		// Depth 0 or less stops the recursion, so cyclic or deeply nested submodules cannot
		// recurse without end.
		if (recursionDepth <= 0) {
			return CollectionUtils.emptySet();
		}

		Set<String> paths = new HashSet<>();
		for (Entry<String, GitSubModuleCommitReference> entry : listSubModules(commit).entrySet()) {
			GitSubModuleCommitReference subModuleCommit = entry.getValue();

			// Example: basePath "lib/" and submodule path "core" give "lib/core/" as the base for
			// the nested crawl, one level shallower.
			paths.addAll(subModuleCommit.getSubModule().crawl(
					subModuleCommit.getCommit(), getSubModulePath(basePath, entry.getKey()), recursionDepth - 1));
		}

		return paths;
	}

	/**
	 * Gets content from the corresponding sub-module of the given commit
	 * (possibly recursively). If no corresponding submodule exists in the given
	 * commit, an absent value is returned.
	 * 
	 * @param path
	 *            the path
	 * @param commit
	 *            the commit
	 * @param recursionDepth the remaining depth in which to recurse into submodules.
	 */
	@Override
	public Optional<byte[]> getContent(String path, RevCommit commit, int recursionDepth, ILogger logger)
			throws RepositoryException {
		// Without remaining depth, paths inside submodules are reported as absent rather than
		// read.
		if (recursionDepth <= 0) {
			return Optional.empty();
		}

		for (Entry<String, GitSubModuleCommitReference> entry : listSubModules(commit).entrySet()) {
			// The trailing slash keeps "core2/x" from matching a submodule at "core".
			String subModulePath = entry.getKey() + "/";
			GitSubModuleCommitReference subModuleCommit = entry.getValue();

			// The first matching submodule wins. Map order is undefined, so with nested submodule
			// paths either may be chosen.
			if (path.startsWith(subModulePath)) {
				// The path is made relative to the submodule before recursing, so each level sees
				// only its own prefix.
				String pathInSubModule = StringUtils.stripPrefix(path, subModulePath);
				return subModuleCommit.getSubModule().getContent(pathInSubModule, subModuleCommit.getRevision(),
						recursionDepth - 1, logger);
			}
		}

		return Optional.empty();
	}

	/** Creates all change entries from the sub-modules of the given commits. */
	@Override
	public void createChangeEntries(RevCommit commit, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branchName, String basePath, int recursionDepth) throws RepositoryException {
		if (recursionDepth <= 0) {
			return;
		}

		Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> subModuleCommits = listSubModuleCommits(
				commit, parentCommit);
		for (Entry<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> entry : subModuleCommits
				.entrySet()) {
			// The same depth is passed on; the callee lowers it when it recurses.
			computeChangeEntries(entry.getValue().getFirst(), entry.getValue().getSecond(), changeSet, branchName,
					getSubModulePath(basePath, entry.getKey()), recursionDepth);
		}
	}

	/**
	 * Computes change entries for a given pair of submodule commit references.
	 * The handled pairs can have three distinct forms:
	 * <ul>
	 * <li>Normal entry in which both commits are non-null and relate to the same
	 * submodule.</li>
	 * <li>Entry in which the current commit is non-null and the parent commit is
	 * null.</li>
	 * <li>Entry in which the current commit is null and the parent commit is
	 * not.</li>
	 * </ul>
	 * Normal entries result in a diff operation between the two commits,
	 * whereas the null entries result in the complete tree of the non-null
	 * commit being added/deleted.
	 * 
	 * @param recursionDepth
	 *            the remaining depth in which to recurse into submodules.
	 */
	private static void computeChangeEntries(GitSubModuleCommitReference commit,
			GitSubModuleCommitReference parentCommit, RepositoryChangeSet changeSet, String branchName, String basePath,
			int recursionDepth) throws RepositoryException {
		// A submodule only in the current commit has all its files added; one only in the parent
		// has all its files deleted.
		if (parentCommit == null) {
			computeSubModuleAddOrDeleteChanges(commit, changeSet, basePath, recursionDepth, ERepositoryChangeType.ADD);
		} else if (commit == null) {
			computeSubModuleAddOrDeleteChanges(parentCommit, changeSet, basePath, recursionDepth,
					ERepositoryChangeType.DELETE);
		} else {
			// Both sides share the same submodule repository (listSubModuleCommits ensures this),
			// so a plain diff of the two commits is valid.
			commit.getSubModule().createChangeEntries(
					commit.getCommit(), parentCommit.getCommit(), changeSet, branchName, basePath, recursionDepth - 1);
		}
	}

	/**
	 * Computes change entries for a given commit when all files are either added or deleted,
	 * depending on the passed {@link ERepositoryChangeType}.
	 */
	private static void computeSubModuleAddOrDeleteChanges(GitSubModuleCommitReference commit,
			RepositoryChangeSet changeSet, String basePath, int recursionDepth, ERepositoryChangeType changeType)
			throws RepositoryException {
		GitSubModuleRepository subModule = commit.getSubModule();
		// basePath is already the full submodule path, so crawled paths are prefixed with it.
		for (String path : subModule.crawl(commit.getCommit(), basePath, recursionDepth - 1)) {
			changeSet.addChange(path, changeType);
		}
	}

	/**
	 * Computes a map of submodule commits (for each submodule path) for the
	 * given current and parent commit.
	 * <p>
	 * For each path, the pair contains null as current commit if the submodule
	 * only exists in the parent commit, and null as parent commit if it only
	 * exists in the current commit.
	 * <p>
	 * A warning is emitted when both commits do exist, but refer to different
	 * sub-module repositories. In this case, the path is left out of the map.
	 */
	public Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> listSubModuleCommits(
			RevCommit commit, RevCommit parentCommit) throws RepositoryException {
		Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> commits = new HashMap<>();
		Map<String, GitSubModuleCommitReference> subModules = listSubModules(commit);
		Map<String, GitSubModuleCommitReference> parentSubModules = listSubModules(parentCommit);

		for (Entry<String, GitSubModuleCommitReference> entry : subModules.entrySet()) {
			String path = entry.getKey();
			GitSubModuleCommitReference subModuleCommit = entry.getValue();
			GitSubModuleCommitReference parentSubModuleCommit = parentSubModules.get(path);
			// Diffing commits from different repositories has no meaning, so such paths are
			// skipped entirely and produce no change entries.
			if (parentSubModuleCommit != null && !subModuleCommit.getSubModule().equals(parentSubModuleCommit.getSubModule())) {
				getLogger().warn("Computing a diff between two different sub-modules at the same path is not supported. "
						+ "The corresponding commits are " + subModuleCommit.getRevision() + " and "
						+ parentSubModuleCommit.getRevision() + " at path '" + path + "'.");
				continue;
			}
			commits.put(path, new Pair<>(subModuleCommit, parentSubModuleCommit));
		}
		// The second pass adds paths only present in the parent. Paths present in both were
		// already handled in the first pass.
		for (Entry<String, GitSubModuleCommitReference> entry : parentSubModules.entrySet()) {
			String path = entry.getKey();
			if (!subModules.containsKey(path)) {
				commits.put(path, new Pair<>(null, entry.getValue()));
			}
		}

		return commits;
	}

	/**
	 * Initializes and synchronizes all submodules found in the given main
	 * repository commits and their transitive dependencies. This has to be
	 * called prior to accessing any sub-modules.
	 * 
	 * @param recursionDepth
	 *            the remaining depth in which to recurse into submodules.
	 */
	@Override
	public void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth)
			throws RepositoryException {
		if (recursionDepth <= 0) {
			return;
		}

		// Revisions are grouped per submodule repository, so each submodule is synchronized once
		// with all its revisions.
		ListMap<GitSubModuleRepository, String> subModulesWithCommit = new ListMap<>();
		for (String revision : revisions) {
			Optional<RevCommit> commit = parentRepository.getOptionalCommit(revision);
			if (commit.isPresent()) {
				Collection<GitSubModuleCommitReference> subModuleCommits = listSubModules(commit.get()).values();
				for (GitSubModuleCommitReference subModuleCommit : subModuleCommits) {
					subModulesWithCommit.add(subModuleCommit.getSubModule(), subModuleCommit.getRevision());
				}
			} else {
				// A missing revision is skipped with a warning instead of aborting the whole
				// synchronization.
				logNonExistentCommitWarning(revision, parentRepository);
			}
		}
		for (GitSubModuleRepository subModule : subModulesWithCommit.getKeys()) {
			// Recursion covers nested submodules of each submodule, down to the remaining depth.
			subModule.initAndSynchronizeSubModules(subModulesWithCommit.getCollection(subModule), recursionDepth - 1);
		}
	}

	/** Warns that a referenced commit does not exist in the given repository. */
	private void logNonExistentCommitWarning(String revision, GitRepositoryBase repository) {
		// The message names the given repository, but the warning always goes to the main
		// repository's logger.
		parentRepository
				.getConnection()
				.getLogger()
				.warn("Referenced commit " + revision + " does not exist in submodule " + repository.getLocation()
						+ ".");
	}

	/**
	 * Lists all submodules and their commit for a given commit of the main
	 * repository.
	 */
	private Map<String, GitSubModuleCommitReference> listSubModules(RevCommit commit) throws RepositoryException {
		// A commit without a readable .gitmodules yields an empty map, not an error.
		Optional<Config> config = readSubModuleConfig(commit);
		if (!config.isPresent()) {
			return CollectionUtils.emptyMap();
		}

		return listSubModulesFromConfig(commit, config.get());
	}

	/** Reads the submodule configuration for a given commit. */
	private Optional<Config> readSubModuleConfig(RevCommit commit) throws RepositoryException {
		Optional<String> gitModuleContent = parentRepository.getTextContent(commit, GIT_MODULES_PATH, getLogger());
		if (!gitModuleContent.isPresent()) {
			return Optional.empty();
		}

		Config config = new Config();
		try {
			config.fromText(gitModuleContent.get());
		} catch (ConfigInvalidException e) {
			// An invalid .gitmodules is treated as if there were no submodules.
			getLogger().warn("Submodule configuration could not be read.");
			return Optional.empty();
		}
		return Optional.of(config);
	}

	private Map<String, GitSubModuleCommitReference> listSubModulesFromConfig(RevCommit commit, Config config)
			throws RepositoryException {
		Map<String, GitSubModuleCommitReference> subModulesForRevision = new HashMap<>();
		// Every section with subsections is read, not only "submodule" sections; each one lacking
		// a path or id is skipped by the id lookup.
		for (String section : config.getSections()) {
			for (String subSection : config.getSubsections(section)) {
				String path = config.getString(section, subSection, CONFIG_PATH_KEY);
				String url = config.getString(section, subSection, CONFIG_URL_KEY);
				// The id is the gitlink entry recorded at the submodule path in this commit; if
				// the path has no entry, the submodule is ignored.
				Optional<ObjectId> id = parentRepository.getId(commit, path);
				if (id.isPresent()) {
					createSubModuleCommitForRevision(subModulesForRevision, path, url, id.get().getName());
				}
			}
		}

		return subModulesForRevision;
	}

	/**
	 * Adds a {@link GitSubModuleCommitReference} for a given path to the
	 * subModulesForRevision map.
	 */
	public void createSubModuleCommitForRevision(Map<String, GitSubModuleCommitReference> subModulesForRevision,
			String path, String url, String revision) {
		// If no repository can be created for the URL, the submodule is silently left out.
		Optional<GitSubModuleRepository> subModule = getCachedSubModule(url);
		if (subModule.isPresent()) {
			GitSubModuleCommitReference commitReference = new GitSubModuleCommitReference(subModule.get(), revision);
			// Commits not present in the submodule clone are skipped with a warning, so later
			// lookups never reach a missing commit.
			if (commitReference.commitExists()) {
				subModulesForRevision.put(path, commitReference);
			} else {
				logNonExistentCommitWarning(revision, commitReference.getSubModule());
			}
		}
	}

	/** Gets a cached submodule repository for a given URL or creates a new one. */
	private Optional<GitSubModuleRepository> getCachedSubModule(String url) {
		// Creation happens once per URL; later calls reuse the cached repository.
		GitSubModuleRepository subModule = subModules.get(url);
		if (subModule == null) {
			Optional<GitSubModuleRepository> newSubModule = parentRepository.createSubModule(url);
			newSubModule.ifPresent(module -> {
				GitSubModuleRepository repository = subModules.put(url, module);
			});
			return newSubModule;
		}
		return Optional.of(subModule);
	}

	/**
	 * Constructs the submodule path
	 * 
	 * @param basePath
	 *            the path where the parent module is located.
	 * @param subModulePath
	 *            the relative path where the submodule is located inside the
	 *            parent module.
	 * @return the combined path.
	 */
	public String getSubModulePath(String basePath, String subModulePath) {
		// basePath is expected to be empty or end in "/". Example: "" and "core" give "core/".
		return basePath + subModulePath + "/";
	}

	/** Returns a logger. */
	private ILogger getLogger() {
		return parentRepository.getConnection().getLogger();
	}

}
