package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Reads the svn:externals definitions of the directories of a repository path at a revision. Only directories whose
 * working copy path is included by the externals patterns are considered.
 */
public class SvnExternalsRetriever extends SvnQueryTaskBase {

	/** Working copy path of the retrieved repository path. */
	private final String localPath;

	/** Path of the retrieved directory (relative to the repository root). */
	private final String basePath;

	/** Whether subdirectories are searched as well. */
	private final boolean recursive;

	/** Patterns of the directories considered (null for all). */
	private final IncludeExcludeAntPatternSupport externalsPatternSupport;

	/** Whether paths below a working copy directory may be analyzed. */
	private final Predicate<String> canSubPathsBeIncluded;

	/** The logger. */
	private final ILogger logger;

	/** The externals found (working copy paths relative to {@link #localPath}). */
	private final List<SvnExternalTarget> externals = Collections.synchronizedList(new ArrayList<>());

	/** Constructor. */
	private SvnExternalsRetriever(String localPath, SVNRepository repository, String basePath, long revision,
			boolean recursive, SvnRepositoryExecutor repositoryExecutor,
			IncludeExcludeAntPatternSupport externalsPatternSupport, Predicate<String> canSubPathsBeIncluded,
			ILogger logger) {
		super(repository, revision, repositoryExecutor);
		this.localPath = localPath;
		// Trimmed so that stripping it from the directory paths in readDirectory lines up.
		this.basePath = SvnExternalTarget.trimSlashes(basePath);
		this.recursive = recursive;
		this.externalsPatternSupport = externalsPatternSupport;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
		this.logger = logger;
	}

	/**
	 * Returns the externals defined on the directory (relative to the repository root of the given root repository)
	 * and, if recursive, its subdirectories. The working copy paths of the returned targets are relative to the given
	 * working copy path of the directory.
	 */
	public static List<SvnExternalTarget> getExternalsRemote(String localPath, SVNRepository repository,
			String repositorySuffix, long revision, boolean recursive, SvnRepositoryExecutor repositoryExecutor,
			IncludeExcludeAntPatternSupport externalsPatternSupport, Predicate<String> canSubPathsBeIncluded,
			ILogger logger) throws SVNException {
		SvnExternalsRetriever retriever = new SvnExternalsRetriever(localPath, repository, repositorySuffix, revision,
				recursive, repositoryExecutor, externalsPatternSupport, canSubPathsBeIncluded, logger);
		// Subdirectories are submitted by the tasks themselves while this method waits.
		retriever.submitDirectory(retriever.basePath);
		retriever.waitForCompletion();
		return new ArrayList<>(retriever.externals);
	}

	/** Submits the task reading the directory. */
	private void submitDirectory(String directory) {
		futures.add(repositoryExecutor.submit(session -> readDirectory(session, directory), repository));
	}

	/** Reads the externals of a directory and submits its subdirectories. */
	private Void readDirectory(SVNRepository session, String directory) throws SVNException {
		// Example: base path "trunk" and directory "trunk/a/b" give "a/b".
		String relativePath = SvnExternalTarget.trimSlashes(StringUtils.stripPrefix(directory, basePath));
		String wcPath = UniformPathUtils.concatenate(localPath, relativePath);
		List<SVNDirEntry> entries = new ArrayList<>();
		SVNProperties properties = new SVNProperties();
		// One request fills both the properties (including svn:externals) and the child entries.
		session.getDir(directory, revision, properties, entries);

		// The patterns only decide whose externals are read. Recursion below continues for
		// excluded directories.
		if (externalsPatternSupport == null || externalsPatternSupport.isIncluded(wcPath)) {
			for (SvnExternalTarget target : parseExternals(session, directory, revision,
					properties.getStringValue(SVNProperty.EXTERNALS), logger)) {
				// Parsed paths are relative to the directory. The prefix makes them relative to
				// localPath, not the full working copy path.
				externals.add(target.copyWithPrefixedLocalPath(relativePath));
			}
		}
		if (!recursive) {
			return null;
		}
		for (SVNDirEntry entry : entries) {
			String childWcPath = UniformPathUtils.concatenate(wcPath, entry.getName());
			// Only directories are descended, and only those whose subtree may contain analyzed
			// paths.
			if (entry.getKind() == SVNNodeKind.DIR && canSubPathsBeIncluded.test(childWcPath)) {
				submitDirectory(UniformPathUtils.concatenate(directory, entry.getName()));
			}
		}
		return null;
	}

	/**
	 * Returns the externals defined on the directory (relative to the repository root) at the revision, with working
	 * copy paths relative to the directory.
	 */
	public static List<SvnExternalTarget> readExternals(SVNRepository repository, String directory, long revision,
			ILogger logger) throws SVNException {
		SVNProperties properties = new SVNProperties();
		// The child entries are not used here. The directory is trimmed to match the path form
		// used in parseExternals.
		repository.getDir(SvnExternalTarget.trimSlashes(directory), revision, properties, new ArrayList<SVNDirEntry>());
		return parseExternals(repository, SvnExternalTarget.trimSlashes(directory), revision,
				properties.getStringValue(SVNProperty.EXTERNALS), logger);
	}

	/** Parses an svn:externals value (may be null) of the directory into targets relative to the directory. */
	private static List<SvnExternalTarget> parseExternals(SVNRepository repository, String directory, long revision,
			String definition, ILogger logger) throws SVNException {
		List<SvnExternalTarget> targets = new ArrayList<>();
		// A null or empty definition returns an empty list without contacting the server.
		if (StringUtils.isEmpty(definition)) {
			return targets;
		}
		SVNURL root = repository.getRepositoryRoot(true);
		// The owner URL is needed to resolve relative external URLs.
		SVNURL owner = root.appendPath(directory, false);
		for (SVNExternal external : SVNExternal.parseExternals(owner, definition)) {
			try {
				SVNURL url = external.resolveURL(root, owner);
				String externalRoot = determineRoot(repository, root, url);
				// The suffix is the URL path below its root. Its leading slash is trimmed wherever
				// the target uses it.
				String suffix = StringUtils.stripPrefix(url.toDecodedString(), externalRoot);
				targets.add(new SvnExternalTarget(external.getPath(), externalRoot, suffix, fixedRevision(external)));
			} catch (SVNException e) {
				logger.warn("Ignoring unresolvable external " + external + " of " + directory + "@" + revision + ": "
						+ e.getMessage());
			}
		}
		return targets;
	}

	/** Returns the root URL of the repository containing the URL. */
	private static String determineRoot(SVNRepository repository, SVNURL knownRoot, SVNURL url) throws SVNException {
		String rootString = knownRoot.toDecodedString();
		// Fast path: no new session is needed for URLs inside the known repository. The "/" keeps
		// a repository whose root merely begins with the same text from matching.
		if (url.toDecodedString().startsWith(rootString + "/")) {
			return rootString;
		}
		// A foreign repository is asked for its root with the same authentication, and the session
		// is closed even on failure.
		SVNRepository externalRepository = SVNRepositoryFactory.create(url);
		try {
			externalRepository.setAuthenticationManager(repository.getAuthenticationManager());
			return SVNUtils.determineRepositoryRoot(externalRepository, true).toDecodedString();
		} finally {
			externalRepository.closeSession();
		}
	}

	/** Returns the revision the external is fixed to (0 if it follows the head). */
	private static long fixedRevision(SVNExternal external) {
		// The operative revision takes precedence over the peg revision. The first positive number
		// wins, and none means head. Example: "-r 5 url@7" gives 5.
		for (SVNRevision revision : new SVNRevision[] { external.getRevision(), external.getPegRevision() }) {
			if (revision != null && revision.getNumber() > 0) {
				return revision.getNumber();
			}
		}
		return 0;
	}
}
