package org.solmerio.engine.index.repository.svn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The targets making up the working copy at some point in time: the main repository and all (transitive) externals.
 */
public class SvnExternalsInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The targets by working copy path. */
	private final HashMap<String, SvnExternalTarget> targets = new HashMap<>();

	/** Creates an empty info. */
	public SvnExternalsInfo() {
		// nothing to initialize
	}

	/** Creates an info with the targets. */
	public SvnExternalsInfo(Collection<SvnExternalTarget> targets) {
		addTargets(targets);
	}

	/** Adds (or replaces by working copy path) the targets. */
	public void addTargets(Collection<SvnExternalTarget> newTargets) {
		for (SvnExternalTarget target : newTargets) {
			// A later target with the same local path replaces the earlier one.
			targets.put(target.getLocalPath(), target);
		}
	}

	/** Returns all targets. */
	public Collection<SvnExternalTarget> getAll() {
		return new ArrayList<>(targets.values());
	}

	/** Returns the targets that follow the head, by repository root. */
	public ListMap<String, SvnExternalTarget> asRootRepoToTargetsWithoutFixedRevisions() {
		ListMap<String, SvnExternalTarget> result = new ListMap<>();
		for (SvnExternalTarget target : targets.values()) {
			if (!target.hasFixedRevision()) {
				result.add(target.getRepositoryRoot(), target);
			}
		}
		return result;
	}

	/** Returns the working copy paths of all externals (all targets but the main one). */
	public List<String> getAllExternalWcPaths() {
		List<String> result = new ArrayList<>();
		for (String localPath : targets.keySet()) {
			if (!localPath.isEmpty()) {
				result.add(localPath);
			}
		}
		return result;
	}

	/** Returns the target with the longest working copy path containing the path (null if none). */
	public SvnExternalTarget getBestMatchingTarget(String wcPath) {
		String path = SvnExternalTarget.trimSlashes(wcPath);
		SvnExternalTarget best = null;
		for (SvnExternalTarget target : targets.values()) {
			String localPath = target.getLocalPath();
			// The empty local path (the main repository) contains every path. The "/" check keeps
			// "ext" from containing "ext2/x". The result is null only when no main target is
			// present.
			boolean contains = localPath.isEmpty() || path.equals(localPath) || path.startsWith(localPath + "/");
			if (contains && (best == null || localPath.length() > best.getLocalPath().length())) {
				best = target;
			}
		}
		return best;
	}

	/**
	 * Applies the externals definitions changed by the log entry and returns the changes as pairs of old and new target
	 * (the old one is null for added, the new one null for removed externals). Externals nested in removed or replaced
	 * externals are removed as well.
	 */
	public PairList<SvnExternalTarget, SvnExternalTarget> updateFromLogEntry(SvnChangeEntry entry) {
		PairList<SvnExternalTarget, SvnExternalTarget> changes = new PairList<>();
		for (Map.Entry<String, List<SvnExternalTarget>> definition : entry.getExternalsDefinitions().entrySet()) {
			String directory = definition.getKey();
			Map<String, SvnExternalTarget> oldTargets = new HashMap<>();
			// The target holding the defining directory. A deeper existing external belongs to
			// this definition only if its parent lies in the same target.
			SvnExternalTarget container = getBestMatchingTarget(directory);
			Set<String> newLocalPaths = new HashSet<>();
			for (SvnExternalTarget newTarget : definition.getValue()) {
				newLocalPaths.add(newTarget.getLocalPath());
			}
			for (SvnExternalTarget target : targets.values()) {
				// A target deeper below the directory may also be defined by a subdirectory, so it
				// is taken as this directory's only if the new definition still names its path.
				String parent = UniformPathUtils.getParentPath(target.getLocalPath());
				// The main repository is never taken as an old target, so it is never removed
				// here.
				if (!target.getLocalPath().isEmpty() && (parent.equals(directory)
						|| newLocalPaths.contains(target.getLocalPath()) && getBestMatchingTarget(parent) == container)) {
					oldTargets.put(target.getLocalPath(), target);
				}
			}
			for (SvnExternalTarget newTarget : definition.getValue()) {
				// Removing the matched target leaves in oldTargets only those targets the new
				// definition no longer names.
				SvnExternalTarget oldTarget = oldTargets.remove(newTarget.getLocalPath());
				// An unchanged target produces no change and keeps its nested externals.
				if (!newTarget.equals(oldTarget)) {
					if (oldTarget != null) {
						// This must run before the put: it removes by local path, which the new
						// target shares.
						removeWithNested(oldTarget);
					}
					targets.put(newTarget.getLocalPath(), newTarget);
					changes.add(oldTarget, newTarget);
				}
			}
			// Targets dropped from the definition are reported as pairs with a null new target.
			for (SvnExternalTarget removed : oldTargets.values()) {
				removeWithNested(removed);
				changes.add(removed, null);
			}
		}
		return changes;
	}

	/** Removes the target and the targets nested in it. */
	private void removeWithNested(SvnExternalTarget target) {
		String prefix = target.getLocalPath() + "/";
		// The "/" prefix keeps siblings such as "ext2" when "ext" is removed.
		targets.keySet().removeIf(localPath -> localPath.equals(target.getLocalPath()) || localPath.startsWith(prefix));
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return targets.values().toString();
	}
}
