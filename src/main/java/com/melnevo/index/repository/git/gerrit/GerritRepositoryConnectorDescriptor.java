package com.melnevo.index.repository.git.gerrit;

import com.google.common.net.UrlEscapers;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.LsRemoteGitProxy;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerRegistry;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;

/**
 * Descriptor for {@link GerritRepositoryConnector} instances.
 */
public class GerritRepositoryConnectorDescriptor extends GitRepositoryConnectorDescriptor {

	/** The readable name of the connector. */
	public static final String NAME = "Gerrit";

	/** Block parameter name for the Gerrit project. */
	private static final String GERRIT_PROJECT_PARAMETER = "gerrit.project";

	/** Fully-qualified block name of the {@link GerritContentUpdater} class. */
	public static final String GERRIT_CONTENT_UPDATER = "com.melnevo.index.repository.git.gerrit.GerritContentUpdater";

	/** Fully-qualified block name of the {@link GerritChangeRetriever} class. */
	public static final String GERRIT_CHANGE_RETRIEVER = "com.melnevo.index.repository.git.gerrit.GerritChangeRetriever";

	/** The default review label used.*/
	public static final String REVIEW_LABEL_DEFAULT = "Code-Review";

	/** The option controlling the review label used.*/
	public static final String REVIEW_LABEL_OPTION_NAME = "Review Label";

	/** The option controlling whether Melnevo should vote on Gerrit reviews. */
	public static final String ENABLE_VOTING_OPTION_NAME = "Enable Voting";

	/** Default value for {@link #votingEnabled}. */
	public static final boolean ENABLE_VOTING_DEFAULT = false;

	/** The option controlling whether detailed line comments are attached to votes. */
	public static final String ENABLE_DETAILED_LINE_COMMENTS_OPTION_NAME = "Enable Detailed Line Comments";

	/** Default value for {@link #detailedLineCommentsEnabled}. */
	public static final boolean ENABLE_DETAILED_LINE_COMMENTS_DEFAULT = true;

	/** The option controlling whether yellow findings should be ignored when casting votes. */
	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_OPTION_NAME = "Ignore Yellow Findings For Votes";

	/** Default value for {@link #ignoreYellowFindingsEnabled}. */
	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_DEFAULT = false;

	/** The Gerrit project to analyze. */
	@AConfigExposed(name = "Project Name", visibility = EConfigVisibility.DEFAULT, description = "The Gerrit project that should be analysed")
	private String project;

	/** Cookies that are added to each HTTP request issued to Gerrit. */
	@AConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Pattern: (<domain>:)?<name>=<value>", multilineText = true)
	private List<String> cookies = new ArrayList<>();

	/** Timeout in seconds for the gerrit rest api to read responses from Gerrit. */
	@AConfigExposed(name = "Read Timeout", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The timeout (in seconds) used for reading data from Gerrit.")
	private int readTimeoutSeconds = 360;

	/** The mode to use for authentication when communicating with the rest API. */
	@AConfigExposed(name = "Authentication Mode", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The mode to use for authentication "
			+ "(choose basic fallback mode if regular basic mode does not work)")
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	@AConfigExposed(name = ENABLE_VOTING_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Enables Melnevo voting on Gerrit reviews.")
	private boolean votingEnabled = ENABLE_VOTING_DEFAULT;

	/** When enabled, detailed comments will be added to Melnevo votes. */
	@AConfigExposed(name = ENABLE_DETAILED_LINE_COMMENTS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, "
			+ "a Melnevo vote will carry a detailed comment for each generated finding that is annotated to the relevant line in the reviewed file.")
	private boolean detailedLineCommentsEnabled = ENABLE_DETAILED_LINE_COMMENTS_DEFAULT;

	/** When enabled, yellow findings will not cause a non-positive vote. */
	@AConfigExposed(name = ENABLE_IGNORE_YELLOW_FINDINGS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, "
			+ "Melnevo will only consider red findings when voting.")
	private boolean ignoreYellowFindingsEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_DEFAULT;

	/** The review label used to upload feedback to Gerrit. */
	@AConfigExposed(name = REVIEW_LABEL_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The review label used to upload feedback to Gerrit.")
	private String reviewLabel = REVIEW_LABEL_DEFAULT;

	/** Constructor. */
	public GerritRepositoryConnectorDescriptor() {
		// The final false argument is passed on to the Git descriptor as it is.
		super(NAME, "https://www.gerritcodereview.com/",
				"Reads data from a Gerrit repository and votes on reviews.", false);
		// autoExpose runs after the superclass constructor, so the annotated fields of this class
		// are registered as well.
		autoExpose();
	}

	/** Branching is enabled by default for Gerrit. */
	protected boolean branchingEnabledDefaultValue() {
		// This has no @Override, so it replaces a parent method only if the signature matches
		// exactly.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return GERRIT_CHANGE_RETRIEVER;
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return GERRIT_CONTENT_UPDATER;
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// The project name passed here is the one that init may have given an extra "a/" prefix.
		trigger.addBlockParameter(GERRIT_PROJECT_PARAMETER, project);
		trigger.addBlockParameters("cookie.cookie-string", cookies);
		// The timeout is passed as a string of seconds. The default value of 360 gives "360".
		trigger.addBlockParameter("read.timeout", String.valueOf(readTimeoutSeconds));
		trigger.addBlockParameter("authentication.mode", authenticationMode.name());
		super.setCommonParameters(trigger);
	}

	/** {@inheritDoc} */
	@Override
	public void init(ServerOptionIndex serverOptionIndex) throws ProjectConfigurationException {
		// The parent init runs first, and only then is the project prefix adjusted.
		super.init(serverOptionIndex);

		// Only a name that starts with "a/" but not "a/a/" gets the extra prefix, so a second call
		// never adds a third "a/". For example, "a/foo" becomes "a/a/foo", "a/a/foo" stays as it
		// is, and "foo" is left alone.
		if (StringUtils.startsWithIgnoreCase(project, "a/")
				&& !StringUtils.startsWithIgnoreCase(project, "a/a/")) {
			// Gerrit treats paths starting with "a/" as authenticated access, so a project name
			// starting with "a/" gets an additional "a/" prefix.
			project = "a/" + project;
		}
	}

	/**
	 * Validates that the {@link #project} exists.
	 */
	@Override
	protected void validateRemoteRepository(String baseUrl, LsRemoteGitProxy proxy)
			throws GitAPIException, InvalidRemoteException, TransportException, IOException, MalformedURLException,
			RepositoryException, URISyntaxException, ConnectorValidationException {

		// This check has to come before existsProject, because the project name is used there for
		// prefix stripping and escaping.
		if (org.solmerio.lib.commons.string.StringUtils.isEmpty(project)) {
			throw new ConnectorValidationException("No Gerrit project was specified");
		}

		// This check runs before the git-level validation. A missing project therefore gives a
		// Gerrit-specific message instead of a transport error.
		if (!existsProject(baseUrl)) {
			throw new ConnectorValidationException(
					"The specified project '" + project + "' is not a valid Gerrit project");
		}

		String projectUrl = org.solmerio.lib.commons.string.StringUtils.ensureEndsWith(baseUrl, "/") + project;
		super.validateRemoteRepository(projectUrl, proxy);
	}

	/** Checks whether the given project exists. */
	protected boolean existsProject(String url) throws URISyntaxException, ConnectorValidationException {
		// The client is built with the configured cookies, so any cookie that the Gerrit server
		// requires is sent during this check.
		GerritRestClient gerritRestClient = new GerritRestClient(url, username, password,
				cookies, readTimeoutSeconds, authenticationMode);

		for (ProjectInfo projectInfo : gerritRestClient.getProjects()) {
			// The comparison uses the project name with a single leading "a/" stripped and then
			// escaped as a URL path segment. For example, after init, "a/a/foo" is compared as
			// "a%2Ffoo" and "x/y" as "x%2Fy", so a name with slashes only matches its escaped id.
			if (projectInfo.id.equals(UrlEscapers.urlPathSegmentEscaper()
					.escape(org.solmerio.lib.commons.string.StringUtils.stripPrefix(project, "a/")))) {
				return true;
			}
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);

		// The upload trigger is registered only for the LIVE_ANALYSIS state. With voting off,
		// nothing is registered and no reviews are posted.
		if (votingEnabled) {
			PostRevisionAnalysisTriggerRegistry.getInstance().registerTrigger(
					GerritAnalysisResultUploadTrigger.class, new EAnalysisState[] {EAnalysisState.LIVE_ANALYSIS});
		}
	}

}
