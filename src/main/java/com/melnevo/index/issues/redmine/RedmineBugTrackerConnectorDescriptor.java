/*
 * Describes the Redmine connector. It holds an API access key alongside the inherited account
 * credentials and passes that key into the trigger configuration as a block parameter. It names
 * RedmineSynchronizer as the processor that loads issues. It checks account details by connecting
 * to the server and listing projects. Both configuration and validation check the key before doing
 * anything else.
 */
package com.melnevo.index.issues.redmine;

import com.taskadapter.redmineapi.RedmineException;
import com.taskadapter.redmineapi.RedmineInternalError;
import com.taskadapter.redmineapi.RedmineManager;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.string.StringUtils;

/** {@link AConnectorDescriptor} for Redmine. */
public class RedmineBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** The API access key. */
	@AConfigExposed(name = "API access key", description = "The API key used for accessing the Redmine server.", changeRequiresReAnalysis = false)
	private String apiAccessKey = null;

	/** Default constructor. */
	public RedmineBugTrackerConnectorDescriptor() {
		// Starts with both the credentials and the API key null, so a key must be set before
		// configuration or validation can succeed.
		this(null, null);
	}

	/** Constructor. */
	public RedmineBugTrackerConnectorDescriptor(AccountCredentials credentials, String apiAccessKey) {
		super("Redmine", "http://www.redmine.org/", "Loads issues from a Redmine server.", credentials);
		this.apiAccessKey = apiAccessKey;
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected boolean shouldStripTrailingSlashFromUrl() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		// The key is checked before it is added, so a trigger is never given an empty key through
		// this method.
		checkNotEmpty(apiAccessKey, "API access key");
		triggerBuilder.addBlockParameter("redmine.api-access-key", apiAccessKey);
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return RedmineSynchronizer.class;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws ConnectorValidationException
	 */
	@Override
	public void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// This check runs before any server contact, so a missing key yields this readable message
		// instead of an error from the Redmine client.
		if (StringUtils.isEmpty(apiAccessKey)) {
			throw new ConnectorValidationException("Please enter an api access key!");
		}

		// wrap exceptions and errors thrown by Redmine in a ConnectorValidationException
		try {
			RedmineManager redmineManager = new RedmineManager(url, apiAccessKey);

			// Login and password are set only when at least one of them is non-empty; otherwise
			// the manager works with the API key alone.
			if ((!StringUtils.isEmpty(username)) || (!StringUtils.isEmpty(password))) {
				redmineManager.setLogin(username);
				redmineManager.setPassword(password);
			}
			// Listing projects serves as a probe: the result is discarded, and only whether the
			// call throws matters.
			redmineManager.getProjects();
		} catch (IllegalArgumentException | RedmineException e) {
			// Argument errors and Redmine API failures both reach the caller as a
			// ConnectorValidationException that keeps the original cause.
			throw new ConnectorValidationException(e);
		} catch (RedmineInternalError e) {
			// an invalid server URL may lead to an internal Redmine error
			throw new ConnectorValidationException(
					"Internal Redmine Error (might be caused by invalid server URL).", e);
		}
	}
}
