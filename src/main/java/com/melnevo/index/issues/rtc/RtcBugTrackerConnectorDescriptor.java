/*
 * Describes the IBM RTC/Jazz connector. It exposes an expert-level field filter and adds it to the
 * trigger after the base parameters. It names RtcIssueSynchronizer as the processor that loads
 * issues. It validates account details by opening a work item API client and forcing a login.
 */
package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** {@link AConnectorDescriptor} for IBM RTC/Jazz. */
public class RtcBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	@AConfigExposed(name = "Field filter expression", visibility = EConfigVisibility.EXPERT, description = "A pattern to filter work items based on their fields. This is sent to the Reportable REST API and will be concatenated with a logical AND to any existing filters.")
	protected String additionalFieldFilter = null;

	/** Default constructor. */
	public RtcBugTrackerConnectorDescriptor() {
		// Starts with no credentials; only the inherited settings and the null field filter apply.
		this(null);
	}

	/** Constructor. */
	public RtcBugTrackerConnectorDescriptor(AccountCredentials credentials) {
		super("IBM RTC/Jazz", "http://www.jazz.net/", "Loads issues from an IBM RTC/Jazz server.", credentials);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		// The base parameters are added first, and the field filter is appended after them.
		super.configureAdditionalParameters(triggerBuilder);
		// The filter is passed without an emptiness check, because the synchronizer's field-filter
		// parameter may be empty.
		triggerBuilder.addBlockParameter("field-filter.expression", additionalFieldFilter);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean shouldStripTrailingSlashFromUrl() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return RtcIssueSynchronizer.class;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws ConnectorValidationException
	 */
	@Override
	public void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// Try-with-resources closes the client after the login attempt, and a failure while
		// closing arrives in the IOException branch. The no-op logger keeps validation from
		// writing log output.
		try (RtcWorkItemApi api = new RtcWorkItemApi(url, username, password, new NoOpLogger())) {
			api.forceLogin();
		} catch (BugTrackerException e) {
			// Each failure type is mapped to its own message prefix, and the original cause is
			// kept.
			throw new ConnectorValidationException("Invalid credentials: " + e.getMessage(), e);
		} catch (URISyntaxException e) {
			throw new ConnectorValidationException("Invalid URL: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new ConnectorValidationException("Failed to close resources: " + e.getMessage(), e);
		}
	}
}
