package com.melnevo.index.repository.artifactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorDescriptorBase;
import org.solmerio.lib.commons.string.StringUtils;

/** Repository connector for Artifactory files. */
public class ArtifactoryRepositoryConnectorDescriptor extends AccountBasedRepositoryConnectorDescriptorBase {

	/** Default main branch name. */
	private static final String DEFAULT_BRAMCH_NAME = "master";

	/** Block name for {@link ArtifactoryContentUpdater}. */
	public static final String ARTIFACTORY_CONTENT_UPDATER = "com.melnevo.index.repository.artifactory.ArtifactoryContentUpdater";

	/** Block name for {@link ArtifactoryChangeRetriever}. */
	public static final String ARTIFACTORY_CHANGE_RETRIEVER = "com.melnevo.index.repository.artifactory.ArtifactoryChangeRetriever";

	/** Name of the index storing the artifactory archive content. */
	private static final String ARCHIVE_CONTENT_INDEX = "artifactory-archive-content";

	/** The name of the repository. */
	@AConfigExposed(name = "Repository", description = "The name of the repository to read from.")
	String repositoryName;

	/** The pattern to use for the filename. */
	@AConfigExposed(name = "Name Search Pattern", description = "The pattern on the simple name used for finding archive files. "
			+ "Supported wildcards are '*' and '?'. " + "Separate multiple patterns with comma or newline.")
	List<String> nameSearchPatterns = new ArrayList<>(Arrays.asList("*.zip"));

	/** The pattern to use for the path. */
	@AConfigExposed(name = "Path Search Pattern", description = "The pattern on the full parent path used for finding archive files. "
			+ "Supported wildcards are '*' and '?'. " + "Separate multiple patterns with comma or newline.")
	List<String> pathSearchPatterns = new ArrayList<>();

	/** The name of the main branch. */
	@AConfigExposed(name = "Main Branch Name", description = "The name of the main branch.", visibility = EConfigVisibility.ADVANCED)
	String mainBranchName = DEFAULT_BRAMCH_NAME;

	/**
	 * Pattern used to extract the branch name. Optional. If {@code null} the
	 * default main branch name is used.
	 */
	@AConfigExposed(name = "Branch Extraction Pattern", description = "Pattern used to extract the branch name from the full path. "
			+ "A regex pattern with exactly one capturing group. " + "The group is used to find "
			+ "the branch name from the archive's path.", visibility = EConfigVisibility.ADVANCED)
	String branchExtractionPattern;

	/**
	 * Pattern used to extract a timestamp from the full path. Optional. If
	 * {@code null}, the creation date from the repository is used.
	 */
	@AConfigExposed(name = "Timestamp Extraction Pattern", description = "Pattern used to extract the timestamp or revision "
			+ "from the full path. " + "A regex pattern with exactly one capturing group. "
			+ "The group is used to find " + "the timestamp name from the archive's path. If this is empty, "
			+ "the creation date from artifactory will be used.", visibility = EConfigVisibility.ADVANCED)
	String timestampExtractionPattern;

	/** Pattern used to interpret the timestamp value from the path. */
	@AConfigExposed(name = "Timestamp Interpretation", description = "Describes how to interpret the value from timestamp extraction. "
			+ "Possible values are 'data:patter', where pattern is a Java time format descriptor, "
			+ "'timestamp:seconds' and 'timestamp:millis' for unix timestamps in seconds or millisecons, "
			+ "'svn:account-name' to interpret the value as Subversion revision, "
			+ "'git:account-name' to interpret the value as a git commit hash.", visibility = EConfigVisibility.ADVANCED)
	String timestampInterpretation = "date:yyyyMMdd-HHmmss";

	/**
	 * Pattern used to extract a prefix that is placed in front of all file entries
	 * extracted from the archive.
	 * 
	 * Optional. If {@code null}, no prefix is used.
	 */
	@AConfigExposed(name = "Prefix Extraction Pattern", description = "Pattern used to extract an additional prefix "
			+ "that is placed before the name of files extracted from the ZIP files. "
			+ "A regex pattern with exactly one capturing group. " + "The group is used to find "
			+ "the prefix from the archive's path. If this is empty, no prefix will be used.", visibility = EConfigVisibility.ADVANCED)
	String prefixExtractionPattern;

	/** The server option index. */
	private transient ServerOptionIndex serverOptionIndex;

	/** Constructor. */
	public ArtifactoryRepositoryConnectorDescriptor() {
		// The two trailing nulls are passed to the base descriptor unchanged; what they stand for
		// is decided there.
		super("Artifactory", "https://www.jfrog.com/artifactory/",
				"Reads code in ZIP archives from a Artifactory repository. "
						+ "E.g. used for including code generated during a build.",
				null, null);
		// Must run after the fields above have their defaults, so the exposed options start from
		// those values.
		autoExpose();
	}

	/** Returns the block name of the change retriever. */
	protected String getChangeRetrieverBlockName() {
		// Must match the block name used when the trigger is built; a mismatch leaves the
		// retriever unresolved.
		return ARTIFACTORY_CHANGE_RETRIEVER;
	}

	/** Returns the block name of the content updater. */
	protected String getContentUpdaterBlockName() {
		// Same rule as the change retriever: this string has to equal the updater's fully
		// qualified block name.
		return ARTIFACTORY_CONTENT_UPDATER;
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// Each key here must match the parameter and attribute names declared on
		// ArtifactoryRepositoryInfo, e.g. "repository-name.value" feeds its repositoryName field.
		trigger.addBlockParameter("repository-name.value", repositoryName);
		// Lists go through addBlockParameters so each entry arrives as a separate call to
		// addNameSearchPattern.
		trigger.addBlockParameters("name-search-pattern.value", nameSearchPatterns);
		trigger.addBlockParameters("path-search-pattern.value", pathSearchPatterns);
		// Extraction patterns may be null or empty; the info object turns empty strings into null
		// and treats them as unset.
		trigger.addBlockParameter("branch-extraction.pattern", branchExtractionPattern);
		trigger.addBlockParameter("timestamp-extraction.pattern", timestampExtractionPattern);
		trigger.addBlockParameter("timestamp-interpretation.value", timestampInterpretation);
		trigger.addBlockParameter("prefix-extraction.pattern", prefixExtractionPattern);

		// An empty main branch name from the configuration falls back to "master", so the info
		// object never sees an empty branch name.
		String finalBranchName = mainBranchName;
		if (StringUtils.isEmpty(mainBranchName)) {
			finalBranchName = DEFAULT_BRAMCH_NAME;
		}
		trigger.addBlockParameter("main-branch.name", finalBranchName);

		// Renaming the index per repository identifier lets several Artifactory connectors in one
		// project keep separate archive indexes, e.g. "repo1-artifactory-archive-content".
		trigger.renameIndex(ARCHIVE_CONTENT_INDEX,
				repositoryIdentifier + "-" + ARCHIVE_CONTENT_INDEX);

		// Called last so the base class adds its parameters after the Artifactory ones.
		super.setCommonParameters(trigger);
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The index created here must carry the same name that setCommonParameters renames to, or
		// the block finds no index.
		super.createIndexes(proxy);
		proxy.createProjectIndex(ArtifactoryArchiveIndex.class,
				repositoryIdentifier + "-" + ARCHIVE_CONTENT_INDEX);
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		// Cheap local checks run before checkConnection, so a bad pattern is reported without a
		// network round trip.
		super.validate();
		checkExtractionPattern("branch", branchExtractionPattern);
		checkExtractionPattern("timestamp", timestampExtractionPattern);
		checkExtractionPattern("prefix", prefixExtractionPattern);
		// Relies on init having set serverOptionIndex, since svn and git interpretations look up
		// credentials through it.
		checkTimestampInterpretation();
		// Runs last because it contacts the server and is the slowest check.
		checkConnection();
	}

	/**
	 * Ensures that the given string is a valid extraction pattern. Accepts
	 * {@code null} and the empty string.
	 */
	private static void checkExtractionPattern(String patternName, String pattern) throws ConnectorValidationException {
		// Null and empty both mean "not configured" and are accepted.
		if (StringUtils.isEmpty(pattern)) {
			return;
		}

		try {
			// This only checks the syntax. The number of capturing groups is not checked here.
			Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			// The pattern name and the regex message are both kept, so the user can tell which of
			// the three fields failed.
			throw new ConnectorValidationException("Invalid " + patternName + " pattern '" + pattern + "': "
					+ e.getMessage());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void init(ServerOptionIndex serverOptionIndex) throws ProjectConfigurationException {
		// The index is kept here because validation runs later and needs it to resolve account
		// credentials.
		super.init(serverOptionIndex);
		this.serverOptionIndex = serverOptionIndex;
	}

	/** Ensures that the given string is a valid timestamp interpretation. */
	private void checkTimestampInterpretation() throws ConnectorValidationException {
		try {
			// The interpretation is built only to see whether it throws. For git this opens a
			// repository that is never closed here.
			ETimestampInterpretationFactory.createFromDescriptor(timestampInterpretation, serverOptionIndex);
		} catch (RepositoryException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Ensures that a connection can be established. */
	private void checkConnection() throws ConnectorValidationException {
		// Checked before any client is built, so an empty name never reaches the server.
		if (StringUtils.isEmpty(repositoryName)) {
			throw new ConnectorValidationException("Repository name not provided!");
		}

		try {
			// A false result covers both a missing repository and one the user cannot read; the
			// message names both cases.
			if (!new SimpleArtifactoryClient(url, username, password).repositoryExists(repositoryName)) {
				throw new ConnectorValidationException(
						"Repository '" + repositoryName + "' does not exist or is not readable for user '" + username
								+ "'!");
			}
		} catch (RepositoryException e) {
			// Connection failures are reported as validation errors, so saving the configuration
			// fails instead of the later import.
			throw new ConnectorValidationException("Could not connect to artifactory: " + e.getMessage());
		}
	}

	/** Returns whether the given revision can be interpreted as a timestamp. */
	protected boolean validateRevision(String revision) {
		// A new interpretation is built on every call and not closed; for svn or git that can be
		// costly per revision.
		try {
			ETimestampInterpretationFactory.createFromDescriptor(timestampInterpretation, serverOptionIndex)
					.interpretTimestamp(revision);
			// Any value that parses counts as valid; the resulting timestamp is thrown away.
			return true;
		} catch (RepositoryException e) {
			return false;
		}
	}

}
