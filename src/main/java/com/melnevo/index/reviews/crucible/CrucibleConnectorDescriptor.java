/*
 * Describes a code-review connector whose exposed fields feed two steps: configureProject turns
 * them into triggers, and validateAccountDetails checks a server account before use.
 * configureProject creates a periodic synchronizer trigger that carries the account, timing,
 * batching, project and cookie settings as block parameters. It then adds a periodic change
 * retriever and a parallel persister that carries the URL regex pairs. validateAccountDetails
 * builds a REST client from the same cookie, timeout and authentication fields, logs in, and
 * compares the requested project keys with those the server lists.
 */
package com.melnevo.index.reviews.crucible;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountBasedConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ECodeReviewTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** A connector to Crucible. */
public class CrucibleConnectorDescriptor extends AccountBasedConnectorDescriptorBase {

	/** Parameter name that is used for synchronizers in order to provide a selection of Crucible projects. */
	public static final String CRUCIBLE_PROJECTS_PARAMETER_NAME = "crucible";

	/** Key in {@link #CRUCIBLE_PROJECTS_PARAMETER_NAME} section for projects to use. */
	public static final String CRUCIBLE_PROJECTS_ATTRIBUTE_NAME = "projects";

	/**
	 * Parameter that controls how many weeks should be processed per query to crucible
	 */
	public static final String WEEKS_TO_FETCH_PARAMETER_NAME = "batchmode";

	/** Key in {@link #WEEKS_TO_FETCH_PARAMETER_NAME} section for the number of weeks to fetch per batch. */
	public static final String WEEKS_TO_FETCH_ATTRIBUTE_NAME = "weekstofetch";

	/** The Crucible projects to poll, as a comma-separated list (empty for all projects). */
	@AConfigExposed(
			name = "Crucible Projects",
			visibility = EConfigVisibility.ADVANCED,
			description = "The Crucible projects to poll (leave empty for all projects, separate multiple by comma).")
	private String projects = "";

	/**
	 * Not a block parameter: it becomes the synchronizer trigger's scheduling period in seconds.
	 */
	@AConfigExposed(
			name = "Polling interval (seconds)",
			visibility = EConfigVisibility.ADVANCED,
			changeRequiresReAnalysis = false,
			description = "The interval used for polling the server (default: 600).")
	private int pollingIntervalSeconds = 600;

	/**
	 * Sent to the synchronizer as a decimal string, so the default of 0 arrives as "0".
	 */
	@AConfigExposed(
			name = "Start Timestamp",
			description = "The change timestamp of the oldest item to retrieve.",
			visibility = EConfigVisibility.EXPERT)
	private long initialTimestamp = 0L;

	/**
	 * Used in two places: the synchronizer's read.timeout parameter and the client built during
	 * account validation.
	 */
	@AConfigExposed(
			name = "Read Timeout",
			visibility = EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "The timeout (in seconds) used for reading data from Crucible.")
	private int readTimeoutSeconds = 360;

	/**
	 * The enum constant's name() string is what the synchronizer receives, so renaming a constant
	 * changes the stored parameter value.
	 */
	@AConfigExposed(
			name = "Authentication Mode",
			visibility = EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "The mode to use for authentication (choose basic fallback mode if regular basic mode does not work)")
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/**
	 * Passed as batchmode.weekstofetch; per the description, 0 means no batching.
	 */
	@AConfigExposed(
			name = "Weeks to Fetch in Batch Mode",
			visibility = EConfigVisibility.EXPERT,
			description = "Only a limited time range of n weeks will be queried during a retrieval attempt. Set to 0 to disable batch mode (fetches everything at once). "
					+ "If you enable this, it's a good idea to also provide an initial timestamp.")
	private int weeksToFetch = 0;

	/**
	 * Each list entry becomes a separate cookie.cookie-string block parameter, and the whole list
	 * is also handed to the validation client.
	 */
	@AConfigExposed(
			name = "Cookies",
			visibility = EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "Pattern: (<domain>:)?<name>=<value>",
			multilineText = true)
	private List<String> cookies = new ArrayList<>();

	/**
	 * Consumed only by the persister trigger, in list order; an empty list yields a persister with
	 * no transformation parameters.
	 */
	@AConfigExposed(
			name = "Repository URL Transformation",
			visibility = EConfigVisibility.EXPERT,
			description = "Regex transformations that are applied to repository paths configured in Crucible, to match those configured in Melnevo."
					+ "Example: 'localhost -> repo.example'")
	private PairList<String, String> repositoryUrlTransformation = new PairList<>();

	/**
	 * Exposed constructor.
	 */
	public CrucibleConnectorDescriptor() {
		super(ECodeReviewTool.CRUCIBLE.getReadableName(), EConnectorType.CODE_REVIEW,
				"https://www.atlassian.com/software/crucible", "Loads code reviews from Atlassian Crucible.", null);
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The trigger is identified by the synchronizer's fully qualified class name.
		TriggerBuilder crucibleSynchronizer = new TriggerBuilder(CrucibleSynchronizer.class.getName());
		// accountIdentifier comes from the account-based base class and links the trigger to
		// stored credentials rather than raw values.
		crucibleSynchronizer.addBlockParameter("auth.account.credentials", accountIdentifier.getAccountIdentifier());
		crucibleSynchronizer.addBlockParameter("initial.timestamp", String.valueOf(initialTimestamp));
		crucibleSynchronizer.addBlockParameter("read.timeout", String.valueOf(readTimeoutSeconds));
		crucibleSynchronizer.addBlockParameter("authentication.mode", authenticationMode.name());
		// The key joins WEEKS_TO_FETCH_PARAMETER_NAME and WEEKS_TO_FETCH_ATTRIBUTE_NAME with a
		// dot, so it must stay in step with those constants.
		crucibleSynchronizer.addBlockParameter("batchmode.weekstofetch", String.valueOf(weeksToFetch));
		// Likewise "crucible.projects" is CRUCIBLE_PROJECTS_PARAMETER_NAME plus
		// CRUCIBLE_PROJECTS_ATTRIBUTE_NAME, with the raw comma-separated string passed unparsed.
		crucibleSynchronizer.addBlockParameter("crucible.projects", projects);
		crucibleSynchronizer.addBlockParameters("cookie.cookie-string", cookies);

		crucibleSynchronizer.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				String.valueOf(pollingIntervalSeconds));
		crucibleSynchronizer.setSchedulingParameter(ESchedulingParameter.IGNORE_FOR_ROLLBACK, Boolean.toString(true));

		proxy.createTrigger(crucibleSynchronizer);

		// The retriever is named by a string, not a class reference, and registered through the
		// shared periodic-trigger helper.
		ExternalUploadChangeRetrieverBase
				.createPeriodicTrigger(proxy, new TriggerBuilder("com.melnevo.index.reviews.CrucibleChangeRetriever"));
		TriggerBuilder persister = new TriggerBuilder(CrucibleChangePersister.class, ETriggerConcurrency.PARALLEL);

		// Regex and replacement are added alternately under two keys, so they are matched only by
		// position. Example: pairs (a→b), (c→d) produce regex [a, c] and replacement [b, d].
		for (Pair<String, String> regexPair : repositoryUrlTransformation) {
			persister.addBlockParameter("url-transformation-pattern.regex", regexPair.getFirst());
			persister.addBlockParameter("url-transformation-pattern.replacement", regexPair.getSecond());
		}

		proxy.createTrigger(persister);
	}

	@Override
	public void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		try {
			CrucibleRestClient crucibleRestClient = new CrucibleRestClient(url, username, password,
					cookies, readTimeoutSeconds, authenticationMode);
			// Login runs before the project lookup so that bad credentials or URLs fail with the
			// status-specific message.
			crucibleRestClient.attemptToLogin();

			List<String> registeredProjects = crucibleRestClient.getProjects();
			List<String> requestedProjects = CrucibleSynchronizer.parseProjectConfigurationString(projects);
			// Example: requested [A, B] and registered [A, C] fail containsAll. The difference set
			// {B} then gives "Project(s) 'B' not found in Crucible."
			if (!registeredProjects.containsAll(requestedProjects)) {
				HashSet<String> projectsNotFound = CollectionUtils.differenceSet(requestedProjects, registeredProjects);
				throw new ConnectorValidationException(
						"Project(s) '" + StringUtils.concat(projectsNotFound, ", ") + "' not found in Crucible.");
			}

		} catch (URISyntaxException e) {
			// Raised by the client constructor when the URL cannot be parsed; it is rethrown as a
			// validation failure.
			throw new ConnectorValidationException(e);
		}
	}
}
