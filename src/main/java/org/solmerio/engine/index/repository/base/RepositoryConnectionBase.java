package org.solmerio.engine.index.repository.base;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for {@link IRepositoryConnection}s. */
public abstract class RepositoryConnectionBase implements IRepositoryConnection {

	/** The shared include pattern support. */
	protected final IncludeExcludeAntPatternSupport codePatternSupport;

	/** Whether branch knowledge should be computed and used */
	protected final boolean branchingEnabled;

	/**
	 * Pattern support for branches. Note: this is only used when branching is enabled! Branches that match the
	 * patterns are included. The main branch (i.e. the {@link RepositoryConnectionBase#getMainBranchName() main
	 * branch}) is included unless it is explicitly excluded.
	 */
	private final IncludeExcludeRegexSupport branchPatternSupport;

	/**
	 * Human-readable string describing the starting date or revision number. If <code>null</code>, history traversal
	 * starts at the earliest available revision.
	 */
	protected final String startDateOrRevision;

	/** Latest date or revision string. If <code>null</code>, the latest revision is used. */
	protected final String endDateOrRevision;

	/** The internal identifier of the connection */
	protected final String connectionIdentifier;

	/** Constructor. */
	protected RepositoryConnectionBase(String identifier, IncludeExcludeAntPatternSupport codePatternSupport,
			String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport) {
		// The identifier is required to be non-empty. It is returned unchanged by
		// getConnectionIdentifier.
		CCSMAssert.isFalse(StringUtils.isEmpty(identifier), "connection identifier must not be empty");
		this.connectionIdentifier = identifier;
		this.codePatternSupport = codePatternSupport;
		this.startDateOrRevision = startDateOrRevision;
		this.endDateOrRevision = endDateOrRevision;
		this.branchingEnabled = branchingEnabled;
		this.branchPatternSupport = branchPatternSupport;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isIncluded(String path) {
		// A path must pass both the code patterns and the license check. Paths whose extension
		// maps to no language count as licensed.
		return codePatternSupport.isIncluded(path) && isLanguageLicensed(path);
	}

	/**
	 * Returns whether the language determined by the file extension of the given path is licensed. Paths without a
	 * known language are always considered licensed.
	 */
	private static boolean isLanguageLicensed(String path) {
		ELanguage language = ELanguage.fromFileExtension(path);
		return language == null || LicenseManager.getInstance().isLicensed(language);
	}

	/**
	 * Returns a timestamp for a date or revision string according to the input format. See {@link ConnectorUtils} for
	 * details. Method is capable of determining timestamp and for dates. For version control system specific formats,
	 * subclasses will need to override the conversion of revision strings to timestamps. In the case <code>null</code>
	 * or empty string is passed <code>defaultResult</code> is returned.
	 * 
	 * @throws RepositoryException
	 *             if any connection needs to be utilized and fails.
	 */
	protected long getTimestampForDateOrRevision(String string, long defaultResult) throws RepositoryException {
		// Null and empty strings return the default before any parsing or repository access.
		if (StringUtils.isEmpty(string)) {
			return defaultResult;
		}

		// Date parsing is tried first. A string that parses as a date never reaches
		// convertRevisionToTimestamp.
		Optional<Long> timestampForDate = ConnectorUtils.getTimestampForDate(string);
		if (timestampForDate.isPresent()) {
			return timestampForDate.get();
		}

		// An unconvertible revision falls back to defaultResult rather than failing. Only a
		// RepositoryException from the subclass propagates.
		Optional<Long> timestampForRevision = convertRevisionToTimestamp(string);
		return timestampForRevision.orElse(defaultResult);
	}

	/**
	 * Converts a revision string to a timestamp. Returns an empty optional if the revision can't be converted.
	 */
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		// by default, all revisions cannot be converted
		return Optional.empty();
	}

	/** {@inheritDoc} */
	@Override
	public String getConnectionIdentifier() {
		return connectionIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws RepositoryException {
		// default implementation is empty;
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		// There is one call per path in input order, so result index i holds the content of
		// paths.get(i). A failure on any path aborts the whole batch.
		List<byte[]> result = new ArrayList<>();
		for (String path : paths) {
			result.add(getContent(path, revision));
		}
		return result;
	}

	/** Returns the content of the file at the path, given a revision. */
	protected byte[] getContent(String path, CommitTreeRevision revision)
			throws RepositoryException {
		// Subclasses must override either this method or the list variant. Otherwise every content
		// request fails.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public abstract String getMainBranchName();

	/**
	 * Returns whether the given branch is included. If branching is disabled, only the {@link #getMainBranchName() main
	 * branch} is included. Otherwise the main branch is included unless explicitly excluded, and other branches are
	 * included if they match the {@link #branchPatternSupport branch patterns}.
	 */
	protected boolean isBranchNameIncludedOrMainBranch(String branchName) {
		// Objects.equals makes a null branch name or a null main branch name compare without an
		// exception.
		boolean isMainBranch = Objects.equals(getMainBranchName(), branchName);
		if (!branchingEnabled) {
			// With branching disabled, the branch patterns are ignored entirely.
			return isMainBranch;
		}

		if (isMainBranch) {
			// The main branch need not match any include pattern. Only an explicit exclude removes
			// it.
			return !branchPatternSupport.isExplicitlyExcluded(branchName);
		}

		return isBranchNameIncluded(branchName);
	}

	/**
	 * Returns true if the branch name matches the {@link #branchPatternSupport branch patterns}.
	 */
	protected boolean isBranchNameIncluded(String branchName) {
		return branchPatternSupport.isIncluded(branchName);
	}
}
