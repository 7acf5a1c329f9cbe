package org.solmerio.engine.index.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The project index stores and manages all additional information for projects
 * including the aliases for individual projects.
 */
@AIndex(name = ProjectIndex.INDEX_NAME)
public class ProjectIndex extends SerializationBasedValueIndexBase<ProjectInfo> implements IGlobalIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "projects";

	/** Cache for project alias resolution. */
	private static final Map<String, ProjectInfo> ALIAS_CACHE = new HashMap<>();

	/** Whether the alias cache is up to date. */
	private static boolean aliasCacheValid = false;

	/** Constructor. */
	public ProjectIndex(IStore store) {
		super(store);
	}

	/**
	 * Look up a project given its alias.
	 */
	public ProjectInfo findProjectForAlias(String alias) throws StorageException {
		// rebuild the cache lazily if it was invalidated
		synchronized (ALIAS_CACHE) {
			// Rebuild and the valid flag are set under the same lock that invalidation uses, so a
			// rebuild cannot overwrite a concurrent invalidation without it.
			if (!aliasCacheValid) {
				// Reads all projects; if this throws, the flag stays false and the next call
				// retries.
				updateAliasCache();
				aliasCacheValid = true;
			}
			return ALIAS_CACHE.get(alias);
		}
	}

	/**
	 * Update the alias cache, such that it contains all current aliases and
	 * projects. Only includes projects that have aliases.
	 */
	private void updateAliasCache() throws StorageException {
		// The cache is static and shared by all ProjectIndex instances, so it reflects whichever
		// store rebuilt it last.
		ALIAS_CACHE.clear();

		for (ProjectInfo project : getAllEntries().extractSecondList()) {
			if (project.getAlias() != null) {
				// If two projects share an alias, the one read later replaces the earlier.
				ALIAS_CACHE.put(project.getAlias(), project);
			}
		}
	}

	/** Invalidate the alias cache. */
	public static void invalidateAliasCache() {
		synchronized (ALIAS_CACHE) {
			aliasCacheValid = false;
		}
	}

	@Override
	public void setOrMergeValue(String key, ProjectInfo value, BinaryOperator<ProjectInfo> mergeFunction)
			throws StorageException {

		super.setOrMergeValue(key, value, mergeFunction);
		// Every write path invalidates after the store changes so the next alias lookup reloads
		// it.
		invalidateAliasCache();
	}

	@Override
	public void setValue(String key, ProjectInfo value) throws StorageException {
		super.setValue(key, value);
		invalidateAliasCache();
	}

	@Override
	public void setValues(PairList<String, ProjectInfo> values) throws StorageException {
		super.setValues(values);
		invalidateAliasCache();
	}

	@Override
	public void removeValue(String key) throws StorageException {
		super.removeValue(key);
		invalidateAliasCache();
	}

	@Override
	public void removeValues(List<String> keys) throws StorageException {
		super.removeValues(keys);
		invalidateAliasCache();
	}

	/**
	 * Resolves a project alias or project id to a {@link ProjectInfo} object.
	 * First, it is assumed the the given key is an alias and a corresponding
	 * project with that alias is searched. If none is found, the key is assumed
	 * to be an actual project id and a value lookup by key is used.
	 */
	public ProjectInfo resolveProject(String projectIdOrAlias) throws StorageException {
		// An alias takes precedence over an identical project id.
		ProjectInfo projectInfo = findProjectForAlias(projectIdOrAlias);

		if (projectInfo == null) {
			projectInfo = getValue(projectIdOrAlias);
		}
		return projectInfo;
	}

	/**
	 * Resolves a project alias to the project id or returns the given string if no
	 * corresponding alias is known. If the given string is null, this method
	 * returns null.
	 */
	public String resolveAlias(String projectIdOrAlias) throws StorageException {
		if (projectIdOrAlias == null) {
			return null;
		}

		ProjectInfo project = findProjectForAlias(projectIdOrAlias);
		if (project != null) {
			return project.getId();
		} else {
			return projectIdOrAlias;
		}
	}

	/** Matches aliases/ids using regular expressions. */
	public Set<String> resolvePatterns(List<Pattern> projectAliasOrIdPatterns) throws StorageException {
		Set<String> matchingProjectIds = new HashSet<>();

		List<ProjectInfo> allProjectInfos = getAllEntries().extractSecondList();
		// Results of all patterns are unioned; an empty pattern list gives an empty set.
		for (Pattern projectAliasOrIdPattern : projectAliasOrIdPatterns) {
			matchingProjectIds
					.addAll(CollectionUtils.filterAndMap(allProjectInfos,
							projectInfo -> matchesAliasOrId(projectInfo, projectAliasOrIdPattern),
							projectInfo -> projectInfo.getId()));
		}
		return matchingProjectIds;
	}

	/** Return whether the alias or the id of the given project matches the pattern. */
	private static boolean matchesAliasOrId(ProjectInfo projectInfo, Pattern projectAliasOrIdPattern) {
		// Uses full-string matching, not find, so a pattern must cover the whole id or alias.
		boolean matches = projectAliasOrIdPattern.matcher(projectInfo.getId()).matches();
		String alias = projectInfo.getAlias();
		if (alias != null) {
			matches |= projectAliasOrIdPattern.matcher(projectInfo.getAlias()).matches();
		}
		return matches;
	}
}
