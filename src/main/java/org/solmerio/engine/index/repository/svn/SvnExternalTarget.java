package org.solmerio.engine.index.repository.svn;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A part of the working copy coming from a repository: the working copy path it is placed at, the root URL of the
 * repository and the path within the repository (suffix). The main repository is the target with the empty working
 * copy path; svn:externals add further targets, possibly fixed to a revision.
 */
public class SvnExternalTarget implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The working copy path. */
	private final String localPath;

	/** The root URL of the repository. */
	private final String repositoryRoot;

	/** The path within the repository. */
	private final String repositorySuffix;

	/** The fixed revision (0 if the target follows the head). */
	private final long fixedRevision;

	/** Constructor. A fixed revision of 0 means the target follows the head. */
	public SvnExternalTarget(String localPath, String repositoryRoot, String repositorySuffix, long fixedRevision) {
		// The main repository ends up with the empty local path, whatever slashes it was given
		// with.
		this.localPath = trimSlashes(localPath);
		this.repositoryRoot = StringUtils.stripSuffix(repositoryRoot, "/");
		// The suffix is kept as given; every comparison and mapping trims it first.
		this.repositorySuffix = repositorySuffix;
		this.fixedRevision = fixedRevision;
	}

	/** Removes leading and trailing slashes. */
	public static String trimSlashes(String path) {
		String result = path;
		while (result.startsWith("/")) {
			result = result.substring(1);
		}
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/** Returns the working copy path. */
	public String getLocalPath() {
		return localPath;
	}

	/** Returns the root URL of the repository. */
	public String getRepositoryRoot() {
		return repositoryRoot;
	}

	/** Returns the path within the repository. */
	public String getRepositorySuffix() {
		return repositorySuffix;
	}

	/** Returns whether the target is fixed to a revision. */
	public boolean hasFixedRevision() {
		// Any value of 0 or below means the target follows the head.
		return fixedRevision > 0;
	}

	/** Returns the fixed revision. */
	public long getFixedRevision() {
		return fixedRevision;
	}

	/** Returns whether the repository path (relative to the repository root) belongs to this target. */
	public boolean containsServerPath(String serverPath) {
		String suffix = trimSlashes(repositorySuffix);
		String path = trimSlashes(serverPath);
		// An empty suffix contains every path. The "/" check keeps suffix "lib" from matching
		// "library/x".
		return suffix.isEmpty() || path.equals(suffix) || path.startsWith(suffix + "/");
	}

	/** Maps a repository path (relative to the repository root) to the working copy path. */
	public String resolveServerToWcPath(String serverPath) {
		// Callers should check containsServerPath first, so that the suffix really is a prefix of
		// the path.
		String relative = StringUtils.stripPrefix(trimSlashes(serverPath), trimSlashes(repositorySuffix));
		return UniformPathUtils.concatenate(localPath, relative);
	}

	/** Maps a working copy path to the repository path (relative to the repository root). */
	public String resolveWcToServerPath(String wcPath) {
		// The local path is already trimmed, so only the given path needs trimming.
		String relative = StringUtils.stripPrefix(trimSlashes(wcPath), localPath);
		return UniformPathUtils.concatenate(trimSlashes(repositorySuffix), relative);
	}

	/** Returns a copy with the prefix prepended to the working copy path. */
	public SvnExternalTarget copyWithPrefixedLocalPath(String prefix) {
		// The constructor trims again, so an empty prefix leaves the local path unchanged.
		return new SvnExternalTarget(UniformPathUtils.concatenate(prefix, localPath), repositoryRoot, repositorySuffix,
				fixedRevision);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SvnExternalTarget)) {
			return false;
		}
		SvnExternalTarget other = (SvnExternalTarget) obj;
		// Suffixes are compared trimmed, so "trunk/" and "/trunk" are equal. hashCode must trim
		// the same way.
		return localPath.equals(other.localPath) && repositoryRoot.equals(other.repositoryRoot)
				&& trimSlashes(repositorySuffix).equals(trimSlashes(other.repositorySuffix))
				&& fixedRevision == other.fixedRevision;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(localPath, repositoryRoot, trimSlashes(repositorySuffix), fixedRevision);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		String result = localPath + " -> " + repositoryRoot + "/" + trimSlashes(repositorySuffix);
		if (hasFixedRevision()) {
			result += "@" + fixedRevision;
		}
		return result;
	}
}
