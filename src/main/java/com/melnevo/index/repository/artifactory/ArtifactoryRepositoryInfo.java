package com.melnevo.index.repository.artifactory;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.repository.artifactory.ETimestampInterpretationFactory.ITimestampInterpretation;

/**
 * Provides relevant information for {@link ArtifactoryRepositoryConnectorDescriptor}
 * during and after completion.
 */
public class ArtifactoryRepositoryInfo implements ISolmeRioParameterObject, Closeable {

	/** The repository name. */
	@ASolmeRioFieldParameter(parameter = "repository-name", attribute = "value", description = "Name of the repository.")
	public String repositoryName;

	/** The configured main branch name. */
	@ASolmeRioFieldParameter(parameter = "main-branch", attribute = "name", description = "Name of the main branch.")
	public String mainBranchName;

	/** Pattern used to extract the branch name. */
	@ASolmeRioFieldParameter(parameter = "branch-extraction", attribute = "pattern", optional = true, description = "Pattern for extracting branch name.")
	public String branchExtractionPattern;
	/** Lazily compiled branch pattern. */
	private Pattern compiledBranchExtractionPattern;

	/** Pattern used to extract the timestamp. */
	@ASolmeRioFieldParameter(parameter = "timestamp-extraction", attribute = "pattern", optional = true, description = "Pattern for extracting timestamp.")
	public String timestampExtractionPattern;
	/** Lazily compiled timestamp pattern. */
	private Pattern compiledTimestampExtractionPattern;

	/** Description for interpretation of the timestamp. */
	@ASolmeRioFieldParameter(parameter = "timestamp-interpretation", attribute = "value", optional = true, description = "Description for interpretation of timestamp string.")
	public String timestampInterpretation;
	/** Lazily compiled timestamp interpretation. */
	private ITimestampInterpretation compiledTimestampInterpretation;

	/** Pattern used to extract the prefix. */
	@ASolmeRioFieldParameter(parameter = "prefix-extraction", attribute = "pattern", optional = true, description = "Pattern for extracting prefix.")
	public String prefixExtractionPattern;

	/** Lazily compiled prefix pattern. */
	private Pattern compiledPrefixExtractionPattern;

	/** The index where the artifactory archive details are stored. */
	@ASolmeRioFieldParameter(parameter = "artifactory-archive-content", attribute = "rw-index", description = "Index for storing artifactory archive information.")
	public ArtifactoryArchiveIndex archiveIndex;

	/** Account details. */
	private AccountCredentialsOption accountCredentials;

	/** Path suffix. */
	private String pathSuffix;

	/** Name search patterns. */
	private final List<String> nameSearchPatterns = new ArrayList<>();

	/** Path search patterns. */
	private final List<String> pathSearchPatterns = new ArrayList<>();

	/** The server option index. **/
	private ServerOptionIndex serverOptionIndex;

	/** Adds a name search pattern. */
	@ASolmeRioParameter(name = "name-search-pattern", description = "Search pattern used for finding files.")
	public void addNameSearchPattern(@ASolmeRioAttribute(name = "value", description = "The value") String value) {
		// Empty entries are dropped, so a trailing comma or blank line in the configured list adds
		// no match-all pattern.
		if (!StringUtils.isEmpty(value)) {
			nameSearchPatterns.add(value);
		}
	}

	/** Adds a path search pattern. */
	@ASolmeRioParameter(name = "path-search-pattern", description = "Search pattern used for finding files.")
	public void addPathSearchPattern(@ASolmeRioAttribute(name = "value", description = "The value") String value) {
		// Same rule as name patterns: empty values are ignored and the list may stay empty.
		if (!StringUtils.isEmpty(value)) {
			pathSearchPatterns.add(value);
		}
	}

	/** Sets up the object for use. */
	void completeInfo(AccountCredentialsOption accountCredentials, String pathSuffix,
			ServerOptionIndex serverOptionIndex) {

		this.accountCredentials = accountCredentials;
		this.serverOptionIndex = serverOptionIndex;

		// From here on, null alone means "no pattern"; the determine methods test only for null.
		branchExtractionPattern = StringUtils.nullIfEmpty(branchExtractionPattern);
		timestampExtractionPattern = StringUtils.nullIfEmpty(timestampExtractionPattern);
		prefixExtractionPattern = StringUtils.nullIfEmpty(prefixExtractionPattern);

		// Empty suffixes become null, so hasPathSuffix reports false for both.
		if (StringUtils.isEmpty(pathSuffix)) {
			this.pathSuffix = null;
		} else {
			this.pathSuffix = pathSuffix;
		}
	}

	/** Returns the account details. */
	public AccountCredentialsOption getAccountCredentials() {
		return accountCredentials;
	}

	/** Returns whether a path suffix is set to extract from the path. */
	public boolean hasPathSuffix() {
		return pathSuffix != null;
	}

	/**
	 * Returns the string used to extract a subdirectory from each extracted file. May
	 * return {@code null}.
	 */
	public String getPathSuffix() {
		return pathSuffix;
	}

	/** Returns a configured client. */
	public SimpleArtifactoryClient createClient() {
		return new SimpleArtifactoryClient(accountCredentials.url, accountCredentials.username,
				accountCredentials.password);
	}

	/** Determines the branch name part from a given full path. */
	public String determineBranchName(String fullName) throws RepositoryException {
		// With no pattern every archive goes to the configured main branch.
		if (branchExtractionPattern == null) {
			return mainBranchName;
		}

		// Compiled on first use and cached. A bad pattern throws on each call, because the field
		// stays null.
		if (compiledBranchExtractionPattern == null) {
			compiledBranchExtractionPattern = compilePattern(branchExtractionPattern);
		}
		return extractFromPath(fullName, compiledBranchExtractionPattern);
	}

	/**
	 * Determines the timestamp from a given full path. Returns {@code null} if none is
	 * given.
	 */
	public String determineTimestampPart(String fullName) throws RepositoryException {
		if (timestampExtractionPattern == null) {
			return null;
		}

		if (compiledTimestampExtractionPattern == null) {
			compiledTimestampExtractionPattern = compilePattern(timestampExtractionPattern);
		}
		return extractFromPath(fullName, compiledTimestampExtractionPattern);
	}

	/** Determines the prefix that should be placed when extracting files. */
	public String determineFilePrefix(String fullName) throws RepositoryException {
		// An empty string, not null, so callers can prepend it to entry names directly.
		if (prefixExtractionPattern == null) {
			return "";
		}

		if (compiledPrefixExtractionPattern == null) {
			compiledPrefixExtractionPattern = compilePattern(prefixExtractionPattern);
		}
		return extractFromPath(fullName, compiledPrefixExtractionPattern);
	}

	/** Applies the given pattern to the full name and returns the extracted string. */
	private static String extractFromPath(String fullName, Pattern pattern) throws RepositoryException {
		Matcher matcher = pattern.matcher(fullName);
		// find() searches anywhere in the path, so the pattern needs no anchors. A path it does
		// not match is an error, not a fallback to the default.
		if (!matcher.find()) {
			throw new RepositoryException("Could not apply pattern " + pattern.pattern() + " to path " + fullName);
		}

		// Without a capturing group the whole match is returned, e.g. pattern "\d+" on
		// "a/123/b.zip" gives "123".
		if (matcher.groupCount() < 1) {
			return matcher.group();
		}

		// Only the first group is used; extra groups are ignored. An optional group that did not
		// take part yields null.
		return matcher.group(1);
	}

	/** Compiles the given pattern. Throws a {@link RepositoryException} in case of errors. */
	private static Pattern compilePattern(String pattern) throws RepositoryException {
		try {
			return Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Interprets the timestamp string for the given revision. Results are cached in
	 * {@link #archiveIndex}.
	 */
	public long getCachedTimestampInterpretation(String revision) throws RepositoryException {
		// Built lazily, so close() has nothing to release when no timestamp was ever asked for.
		if (compiledTimestampInterpretation == null) {
			compiledTimestampInterpretation = compileTimestampInterpretation();
		}

		try {
			long timestamp = archiveIndex.getTimestampForRevision(revision);
			// A negative value from the index means "not cached". A timestamp that is truly
			// negative, before 1970, is therefore looked up again every time.
			if (timestamp < 0) {
				timestamp = compiledTimestampInterpretation.interpretTimestamp(revision);
				archiveIndex.setTimestampForRevision(revision, timestamp);
			}

			return timestamp;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Without an extraction pattern the revision is taken as a plain long, e.g. a creation date
	 * already in milliseconds. The configured interpretation is then ignored.
	 */
	private ITimestampInterpretation compileTimestampInterpretation() throws RepositoryException {
		if (timestampExtractionPattern == null) {
			// NOTE This is the default interpretation
			return value -> Long.parseLong(value);
		}

		return ETimestampInterpretationFactory.createFromDescriptor(timestampInterpretation,
				serverOptionIndex);
	}

	/** Returns the name search patterns. Never <code>null</code>. */
	public List<String> getNameSearchPatterns() {
		return nameSearchPatterns;
	}

	/** Returns the path search patterns. Never <code>null</code>. */
	public List<String> getPathSearchPatterns() {
		return pathSearchPatterns;
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// Releases connections held by svn or git interpretations; the others do nothing.
		if (compiledTimestampInterpretation != null) {
			compiledTimestampInterpretation.close();
		}
	}
}
