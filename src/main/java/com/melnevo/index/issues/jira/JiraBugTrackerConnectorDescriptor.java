/*
 * Describes the Jira connector: display name, homepage, description and JiraSynchronizer as the
 * processor. It adds an expert-level cookie list, which goes into the synchronizer trigger as
 * block parameters and into every HTTP request this class makes. validateAccountDetails fetches
 * the project list and checks that each configured project appears in it. fetchCustomFields turns
 * the name-to-ID mapping of custom fields into IssueCustomField entries.
 */
package com.melnevo.index.issues.jira;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueCustomField;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Tracker connector descriptor for JIRA. */
public class JiraBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(JiraBugTrackerConnectorDescriptor.class);

	/** Path for retrieving projects. */
	private final static String PROJECT_PATH = "rest/api/2/project";

	/** Default constructor. */
	public JiraBugTrackerConnectorDescriptor() {
		this(null);
	}

	/**
	 * Constructor.
	 */
	public JiraBugTrackerConnectorDescriptor(AccountCredentials credentials) {
		super("Jira", "https://www.atlassian.com/en/software/jira",
				"Loads issues from the Jira tracker.", credentials);
		autoExpose();
	}

	@Override
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return JiraSynchronizer.class;
	}

	/** The HTTP cookies as additional authentication parameter. */
	@AConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, description = "Pattern: (<domain>:)?<name>=<value>", multilineText = true, changeRequiresReAnalysis = false)
	private final List<String> cookies = new ArrayList<>();

	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalParameters(triggerBuilder);
		// The base parameters are added first, then each configured cookie line goes into the
		// "cookie.cookie-string" block parameter.
		triggerBuilder.addBlockParameters("cookie.cookie-string", cookies);
	}

	public void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		try {
			// The configured cookies are sent along with the username and password, as in the
			// custom field lookup.
			String json = JiraHttpUtils.getEntityAsJsonString(url, username, password, PROJECT_PATH, cookies);
			for (String project : getProjects()) {
				// Presence is a plain text search for the quoted name. For example, project ABC
				// passes if "ABC" appears anywhere in the response, not only as a project key. An
				// empty project list skips this loop.
				if (!json.contains("\"" + project + "\"")) {
					throw new ConnectorValidationException("Project " + project + " not found.");
				}
			}
			// The JSON check runs only after all project checks. A missing project is therefore
			// reported before an invalid response.
			if (!JsonUtils.isValidJson(json)) {
				LOGGER.warn("Invalid JSON when connecting: " + json);
				throw new ConnectorValidationException("Query for projects returned invalid JSON!");
			}
		} catch (ParseException | IOException | URISyntaxException | BugTrackerException e) {
			// Parse, I/O, URI and tracker errors, such as a failed status check in the request,
			// all surface as a validation error.
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected List<IssueCustomField> fetchCustomFields(String url, String username, String password)
			throws URISyntaxException, BugTrackerException, IOException {
		Map<String, String> customFieldMapping = JiraHttpUtils.getCustomFieldMapping(url, username, password, cookies);
		// The mapping runs from name to ID, so the value (ID) becomes the first argument and the
		// key (name) the second. Every field gets the flag false.
		return CollectionUtils.map(customFieldMapping.entrySet(),
				entry -> new IssueCustomField(entry.getValue(), entry.getKey(), false));
	}
}
