/*
 * Turns the connector's user-set options into trigger setup for a project and offers a way to list
 * a tracker's custom fields. configureProject always registers an issue synchronizer trigger built
 * from the account, custom fields, projects, optional start timestamp and polling interval, and
 * adds a commit-to-issue mapping trigger only when an issue pattern is set. Subclasses supply the
 * synchronizer processor class, may add trigger parameters through configureAdditionalParameters
 * and may override the protected fetchCustomFields, which the public final variant calls after
 * checking the account URL.
 */
package com.melnevo.index.issues;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountBasedConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for bug tracker connector descriptors. */
public abstract class BugTrackerConnectorDescriptorBase extends AccountBasedConnectorDescriptorBase {

	/**
	 * Written as the synchronizer's scheduling period, so the default of 600 polls every ten
	 * minutes.
	 */
	@AConfigExposed(name = "Polling interval (seconds)", visibility = EConfigVisibility.ADVANCED, description = "The interval used for polling the server (default: 600).", changeRequiresReAnalysis = false)
	private int pollingIntervalSeconds = 600;

	/**
	 * While this stays null, configureProject creates no commit-to-issue mapping trigger.
	 */
	@AConfigExposed(name = "Issue ID pattern", visibility = EConfigVisibility.ADVANCED, description = "The pattern used to recognize issue IDs in a commit message. This is a regular expression that should contain a pair of parentheses as the target of the match. An example would be 'CR#[ :]*(\\d+)'")
	protected String crIssuePattern = null;

	@AConfigExposed(name = "Projects", visibility = EConfigVisibility.ADVANCED, description = "The projects (or products) in the issue tracker issues are extracted from.")
	private List<String> projects = CollectionUtils.emptyList();

	@AConfigExposed(name = "Custom Fields", visibility = EConfigVisibility.EXPERT, description = "Custom fields to be included. This is a pair list of option name and a boolean indicating whether the content of the field should be interpreted as a username. Example: 'release-relevant -> false, reviewer -> true'")
	private PairList<String, Boolean> customFields = new PairList<>();

	/**
	 * Only values above zero are passed on as the initial timestamp; zero or a negative value adds
	 * no start bound.
	 */
	@AConfigExposed(name = "Start Timestamp", visibility = EConfigVisibility.EXPERT, description = "The change timestamp of the oldest item to retrieve.")
	private long changedSince = 0;

	/** Constructor. */
	public BugTrackerConnectorDescriptorBase(String name, String toolUrl, String description, AccountCredentials accountIdentifier) {
		super(name, EConnectorType.ISSUE_TRACKER, toolUrl, description, accountIdentifier);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The synchronizer trigger is created for every project, whether or not an issue pattern
		// is set.
		proxy.createTrigger(createIssueSynchronizer());
		if (crIssuePattern != null) {
			TriggerBuilder issueMappingSynchronizer = new TriggerBuilder(RepositoryCommitIssueMappingSynchronizer.class,
					ETriggerConcurrency.PARALLEL);
			// The pattern goes to the mapping trigger verbatim and is not compiled or checked
			// here.
			issueMappingSynchronizer.addBlockParameter("issue-pattern.regex", crIssuePattern);
			proxy.createTrigger(issueMappingSynchronizer);
		}
	}

	private TriggerBuilder createIssueSynchronizer() throws ProjectConfigurationException {
		TriggerBuilder issueSynchronizer = new TriggerBuilder(getIssueSynchronizerClass(),
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// Only the account identifier is passed, not the URL, username or password.
		issueSynchronizer.addBlockParameter("auth.account-credentials", accountIdentifier.getAccountIdentifier());
		// Each custom field adds two parameters in a fixed order, so names and is-user flags stay
		// paired by position; for example 'reviewer -> true' adds name "reviewer" and then is-user
		// "true".
		for (int i = 0; i < customFields.size(); i++) {
			issueSynchronizer.addBlockParameter("custom-field.name", customFields.getFirst(i));
			issueSynchronizer.addBlockParameter("custom-field.is-user", customFields.getSecond(i).toString());
		}
		// An empty project list adds no project parameter at all.
		for (String project : projects) {
			issueSynchronizer.addBlockParameter("project.name", project);
		}
		if (changedSince > 0) {
			issueSynchronizer.addBlockParameter("initial.timestamp", String.valueOf(changedSince));
		}

		issueSynchronizer.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				String.valueOf(pollingIntervalSeconds));
		// Always set to true for the synchronizer trigger, independent of any configuration.
		issueSynchronizer.setSchedulingParameter(ESchedulingParameter.IGNORE_FOR_ROLLBACK, Boolean.toString(true));

		// The hook runs last, after every standard parameter and scheduling value is set, so
		// subclasses add to a complete builder.
		configureAdditionalParameters(issueSynchronizer);
		return issueSynchronizer;
	}

	/** Returns the processor class to use for issue synchronization. */
	protected abstract Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass();

	/** Can be overwritten by subclasses to configure additional parameters. */
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		// nothing to do here
	}

	/** Returns the projects issues are extracted from. */
	public List<String> getProjects() {
		return projects;
	}

	/**
	 * Fetches the available custom fields.
	 *
	 * @throws URISyntaxException        If a URI access could not be constructed
	 * @throws ConnectorValidationException If no valid url is given.
	 */
	public final List<IssueCustomField> fetchCustomFields()
			throws ConnectorValidationException, BugTrackerException, URISyntaxException, IOException {
		AccountCredentialsOption credentialsOption = getAccountCredentials();
		String url = credentialsOption.url;
		// Stripping runs before the empty check, so a URL of just "/" becomes empty and is
		// rejected below.
		if (shouldStripTrailingSlashFromUrl()) {
			url = StringUtils.stripSuffix(url, "/");
		}

		// An empty URL is rejected here, before any network access is attempted.
		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Please enter a valid url!");
		}

		// Runs only once the URL is known to be non-empty, and before any custom field lookup.
		testUrlReachable(url);

		// The URL passed on is the possibly stripped one, together with the account's username and
		// password.
		return fetchCustomFields(url, credentialsOption.username, credentialsOption.password);
	}

	/**
	 * Methods to be overwritten by subclasses to perform the actual fetching of
	 * the custom fields. The default implementation throws an
	 * {@link ConnectorValidationException} showing that the synchronization of
	 * custom fields has not yet been implemented for this issue tracker.
	 */
	protected List<IssueCustomField> fetchCustomFields(String url, String username, String password)
			throws URISyntaxException, ConnectorValidationException, BugTrackerException, IOException {
		// Trackers that do not override this report the lack of support as a validation error
		// rather than returning an empty list.
		throw new ConnectorValidationException(
				"Custom field synchronization not yet implemented for this issue tracker");
	}
}
