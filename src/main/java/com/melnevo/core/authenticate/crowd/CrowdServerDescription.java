package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.ServerDescriptionBase;

import java.util.Optional;

import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link ServerDescriptionBase} specialization for Atlassian Crowd.
 */
public class CrowdServerDescription extends ServerDescriptionBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Server identifier option */
	public static final String OPTION_NAME = getOptionName(EAuthenticationTool.CROWD);

	/** Server identifier description */
	public static final String OPTION_DESCRIPTION = "Crowd Server";

	/** The URL under which the Crowd server is reachable. */
	@AOptionFieldDescription(description = "The URL under which the Crowd server is reachable")
	public String url;

	/** The Crowd application name. */
	@AOptionFieldDescription(description = "The Crowd application name")
	public String applicationName;

	/** The application password for the Crowd application with the given name. */
	@APasswordOption
	@AOptionFieldDescription(description = "The Crowd application password")
	public String applicationPassword;

	/** Schedule for automatic server synchronization. */
	@AOptionFieldDescription(description = "Automatic server synchronization schedule")
	@AScheduleOption(triggerClass = CrowdSynchronizeTriggerAuto.class)
	public String updateSchedule = "";

	/** The server from which users are retrieved. */
	@AOptionFieldDescription(description = "Retrieve users from the following server")
	public String userServer;

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.CROWD;
	}

	@Override
	public Optional<String> getUserServerOption() {
		// Stays empty when no user server is set, although validate rejects such a description.
		return Optional.ofNullable(userServer);
	}

	@Override
	public boolean isEmpty() {
		// Only the URL decides emptiness; a description with credentials but no URL still counts
		// as empty.
		return StringUtils.isEmpty(url);
	}

	@Override
	public String validate() {
		// Checks run in order and return the first error, so the connection test is reached only
		// when every required field is present.
		String superError = super.validate();
		if (superError != null) {
			return superError;
		}

		if (StringUtils.isEmpty(applicationName)) {
			return "Application name missing!";
		}

		if (StringUtils.isEmpty(applicationPassword)) {
			return "Application password missing!";
		}

		if (StringUtils.isEmpty(userServer)) {
			return "User server missing!";
		}

		// Contacts the server with the entered credentials, so saving this option needs network
		// access; null means success.
		return CrowdUtils.testConnection(this);
	}

}
