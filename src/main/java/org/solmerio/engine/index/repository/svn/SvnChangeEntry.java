package org.solmerio.engine.index.repository.svn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryChangeInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A revision of an SVN repository as seen in the working copy: the changed working copy paths, the directories of the
 * main repository whose properties changed and the externals definitions set in this revision.
 */
public class SvnChangeEntry implements Serializable, Comparable<SvnChangeEntry> {

	private static final long serialVersionUID = 1L;

	/** Separates revision and repository root in composite revisions. */
	private static final String COMPOSITE_SEPARATOR = "#";

	/** The root URL (or identifier) of the repository. */
	private final String repositoryRoot;

	/** The revision. */
	private final long revision;

	/** The commit time. */
	private final long timestamp;

	/** The author. */
	private final String author;

	/** The commit message. */
	private final String message;

	/** The changes by working copy path. */
	private final LinkedHashMap<String, RepositoryChangeInfo> changes = new LinkedHashMap<>();

	/** The directories of the main repository whose properties changed. */
	private final HashSet<String> rootRepoModifiedDirectories = new HashSet<>();

	/** The externals defined in this revision, by the working copy directory defining them. */
	private final LinkedHashMap<String, List<SvnExternalTarget>> externalsDefinitions = new LinkedHashMap<>();

	/** Constructor. */
	public SvnChangeEntry(String repositoryRoot, long revision, long timestamp, String author, String message) {
		this.repositoryRoot = repositoryRoot;
		this.revision = revision;
		this.timestamp = timestamp;
		this.author = author;
		this.message = message;
	}

	/**
	 * Creates the revision of the working copy in the form "revision#repositoryRoot". For repository identifiers that
	 * are no URLs (single repository views), this is the plain revision number.
	 */
	public static String createCompositeRevision(long revision, String repositoryRoot) {
		// Null roots and identifiers without "://" give the plain revision number, so parsing them
		// back yields a null root.
		if (repositoryRoot == null || !repositoryRoot.contains("://")) {
			return Long.toString(revision);
		}
		String root = repositoryRoot;
		// Trailing slashes are stripped so that a root given with or without them gives the same
		// composite revision.
		while (root.endsWith("/")) {
			root = root.substring(0, root.length() - 1);
		}
		return revision + COMPOSITE_SEPARATOR + root;
	}

	/** Splits a composite revision into revision and repository root (null for plain revisions). */
	public static Pair<Long, String> parseCompositeRevision(String compositeRevision) {
		// The revision part never contains "#", so the first "#" is the separator even if the root
		// contains one.
		int index = compositeRevision.indexOf(COMPOSITE_SEPARATOR);
		if (index < 0) {
			// Throws NumberFormatException if the text before the separator (or the whole text) is
			// not a number.
			return new Pair<>(Long.parseLong(compositeRevision), null);
		}
		return new Pair<>(Long.parseLong(compositeRevision.substring(0, index)),
				compositeRevision.substring(index + 1));
	}

	/** Returns the root URL (or identifier) of the repository. */
	public String getRepositoryRoot() {
		return repositoryRoot;
	}

	/** Returns the revision. */
	public long getRevision() {
		return revision;
	}

	/** Returns the composite revision (see {@link #createCompositeRevision(long, String)}). */
	public String getCompositeRevision() {
		return createCompositeRevision(revision, repositoryRoot);
	}

	/** Returns the commit time. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the author. */
	public String getAuthor() {
		return author;
	}

	/** Returns the commit message. */
	public String getMessage() {
		return message;
	}

	/** Adds (or replaces) the change of a working copy path. Origin path and commit may be null. */
	public void addChange(String path, ERepositoryChangeType changeType, String originPath,
			CommitDescriptor originCommit) {
		// A second change of the same path replaces the first, and the path keeps its first
		// insertion position.
		changes.put(path, new RepositoryChangeInfo(originPath, originCommit, changeType));
	}

	/** Returns the changed working copy paths with their changes. */
	public PairList<String, RepositoryChangeInfo> getAffectedPaths() {
		// Pairs follow the order in which the paths were first added.
		return new PairList<>(changes);
	}

	/** Returns the changed working copy paths. */
	public List<String> getPaths() {
		return new ArrayList<>(changes.keySet());
	}

	/** Adds a directory of the main repository whose properties changed. */
	public void addRootRepoModifiedDirectory(String directory) {
		// Stored without surrounding slashes, so lookups must use trimmed paths as well.
		rootRepoModifiedDirectories.add(SvnExternalTarget.trimSlashes(directory));
	}

	/** Returns the directories of the main repository whose properties changed (without surrounding slashes). */
	public Set<String> getRootRepoModifiedDirectories() {
		// Returns the live set, so changes by the caller alter this entry.
		return rootRepoModifiedDirectories;
	}

	/** Sets the externals defined on the working copy directory in this revision. */
	public void setExternalsDefinition(String directory, List<SvnExternalTarget> targets) {
		// The list is copied, so later changes to the caller's list do not reach this entry. An
		// empty list is still stored, which records that all externals of the directory were
		// removed.
		externalsDefinitions.put(directory, new ArrayList<>(targets));
	}

	/** Returns the externals defined in this revision, by working copy directory. */
	public Map<String, List<SvnExternalTarget>> getExternalsDefinitions() {
		// Returns the live map, kept in the order the directories were first set.
		return externalsDefinitions;
	}

	/** Returns whether the entry changed nothing relevant. */
	public boolean isEmpty() {
		// Entries for which this is true are dropped by the log queue before caching.
		return changes.isEmpty() && externalsDefinitions.isEmpty() && rootRepoModifiedDirectories.isEmpty();
	}

	/** {@inheritDoc} Orders by time, then revision. */
	@Override
	public int compareTo(SvnChangeEntry other) {
		// The repository root is not compared, so entries of different repositories with equal
		// time and revision compare as 0.
		int result = Long.compare(timestamp, other.timestamp);
		if (result == 0) {
			result = Long.compare(revision, other.revision);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getCompositeRevision() + " (" + timestamp + ", " + author + "): " + changes.keySet();
	}
}
