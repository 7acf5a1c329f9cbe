package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of processors that work on the changes a change retriever wrote to a repository change index. The changes
 * of the delta are handed to {@link #processChangedEntries(List)} grouped by commit (in commit order). Also maps the
 * repository paths to uniform paths (path transformations, then the optional project prefix).
 */
public abstract class RepositoryChangesProcessorBase<T> extends SolmeRioProcessorBase {

	/** The change index. */
	private RepositoryChangeIndex changeIndex;

	/** The delta of the change index. */
	private KeyDelta changeDelta;

	/** The project name prepended to uniform paths (may be null). */
	private String projectName;

	/** Regex transformations of paths, applied in order. */
	private final PairList<Pattern, String> pathTransformations = new PairList<>();

	/** Prefix transformations of paths; the first matching one is applied. */
	private final PairList<String, String> prefixTransformations = new PairList<>();

	/** Sets the change index and its delta. */
	@ASolmeRioParameter(name = RepositoryChangeIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "The repository change index and its delta.")
	public void setChangeIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") RepositoryChangeIndex changeIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta changeDelta) {
		this.changeIndex = changeIndex;
		this.changeDelta = changeDelta;
	}

	/** Sets the project name used as prefix of uniform paths. */
	@ASolmeRioParameter(name = "project", maxOccurrences = 1, description = "Name prepended to the uniform paths.")
	public void setProjectName(@ASolmeRioAttribute(name = "name", description = "The name.") String projectName) {
		this.projectName = projectName;
	}

	/** Adds a regex transformation of paths. */
	@ASolmeRioParameter(name = "path-transformation-pattern", description = "Transforms paths by a regex replacement.")
	public void addPathTransformation(
			@ASolmeRioAttribute(name = "regex", description = "The regex.") String regex,
			@ASolmeRioAttribute(name = "replacement", description = "The replacement.") String replacement)
			throws SolmeRioException {
		pathTransformations.add(CommonUtils.compilePattern(regex), replacement);
	}

	/** Adds a prefix transformation of paths. */
	@ASolmeRioParameter(name = "path-transformation-prefix", description = "Replaces a path prefix.")
	public void addPrefixTransformation(@ASolmeRioAttribute(name = "prefix", description = "The prefix.") String prefix,
			@ASolmeRioAttribute(name = "replacement", description = "The replacement.") String replacement) {
		prefixTransformations.add(prefix, replacement);
	}

	/** {@inheritDoc} Returns the result for the last commit (null if there were no changes). */
	@Override
	public T process() throws SolmeRioException {
		// Only added or changed keys of the delta are read, so keys removed from the change index
		// trigger no processing.
		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());
		// The TreeMaps order commits by their natural order and, within a commit, revisions as
		// strings (e.g. "10" sorts before "9"); this is the order in which batches are handed on.
		Map<CommitDescriptor, Map<String, List<RepositoryChangeEntry>>> entriesByCommit = new TreeMap<>();
		for (RepositoryChangeEntry entry : changeIndex.getEntries(pathAndRevisions, false)) {
			entriesByCommit.computeIfAbsent(entry.getCommit(), commit -> new TreeMap<>())
					.computeIfAbsent(entry.getRevision(), revision -> new ArrayList<>()).add(entry);
		}
		// Stays null when the delta holds no entries; each batch overwrites it, so only the last
		// batch's result is returned.
		T result = null;
		for (Map<String, List<RepositoryChangeEntry>> entriesByRevision : entriesByCommit.values()) {
			// A commit with several revisions gives one call per revision; a single call never
			// mixes revisions.
			for (List<RepositoryChangeEntry> entries : entriesByRevision.values()) {
				result = processChangedEntries(entries);
			}
		}
		return result;
	}

	/** Processes the changes of one commit (all entries have the same commit and revision). */
	protected abstract T processChangedEntries(List<RepositoryChangeEntry> entries) throws SolmeRioException;

	/** Returns the uniform path of the entry's path. */
	protected String getUniformPath(RepositoryChangeEntry entry) {
		return toUniformPath(entry.getPath());
	}

	/** Returns the uniform path of the entry's origin path (null if there is none). */
	protected String getUniformOriginPath(RepositoryChangeEntry entry) {
		// A missing origin stays null instead of being transformed.
		if (entry.getOriginPath() == null) {
			return null;
		}
		return toUniformPath(entry.getOriginPath());
	}

	/** Maps a repository path to a uniform path. */
	private String toUniformPath(String path) {
		// Every regex transformation runs, each on the output of the previous one, and replaceAll
		// rewrites every match, not just the first.
		for (int i = 0; i < pathTransformations.size(); i++) {
			path = pathTransformations.getFirst(i).matcher(path).replaceAll(pathTransformations.getSecond(i));
		}
		// Only the first matching prefix applies, so the order of addition matters: with "src/"
		// added before "src/main/", the path "src/main/A.java" is rewritten by the "src/" rule.
		for (int i = 0; i < prefixTransformations.size(); i++) {
			if (path.startsWith(prefixTransformations.getFirst(i))) {
				path = prefixTransformations.getSecond(i)
						+ StringUtils.stripPrefix(path, prefixTransformations.getFirst(i));
				break;
			}
		}
		// Separators are normalized only after all transformations, so patterns and prefixes must
		// match the separators of the repository path.
		path = UniformPathUtils.normalizeAllSeparators(path);
		// The project name is added last, so no transformation ever sees it; a null or empty name
		// leaves the path unprefixed.
		if (!StringUtils.isEmpty(projectName)) {
			path = UniformPathUtils.concatenate(projectName, path);
		}
		return path;
	}
}
