/*
 * Holds the option settings for one GitHub organization used as a user source: the organization
 * name, the account credentials that GitHubUtils passes to its API client, and an optional user
 * server name. The base class reads the tool type and the user-server option through these
 * overrides.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.ServerDescriptionBase;

import java.util.Optional;

import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.string.StringUtils;

/** A GitHub server description. */
public class GitHubOrganizationDescription extends ServerDescriptionBase {

	/** The serial version uid. */
	private static final long serialVersionUID = 1L;

	/** option name */
	public static final String OPTION_NAME = getOptionName(EAuthenticationTool.GITHUB);

	/** Option description */
	public static final String OPTION_DESCRIPTION = "GitHub Organization";

	/** The organization name. */
	@AOptionFieldDescription(description = "The name of the GitHub Organization")
	public String organizationName;

	/** The username. */
	@AOptionFieldDescription(description = "The username for GitHub authentication")
	public String username;

	/** The password */
	@AOptionFieldDescription(description = "The password for GitHub authentication")
	@APasswordOption
	public String password;

	/** The user server. */
	@AOptionFieldDescription(description = "Retrieve users from the following server")
	public String userServer;

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.GITHUB;
	}

	@Override
	protected Optional<String> getUserServerOption() {
		// A null userServer gives an empty Optional, but an empty string stays present.
		return Optional.ofNullable(userServer);
	}

	@Override
	public boolean isEmpty() {
		// Counts as empty when any of the three fields needed for API calls is null or empty;
		// userServer is optional and not checked.
		return StringUtils.isEmpty(organizationName) || StringUtils.isEmpty(username) || StringUtils.isEmpty(password);
	}
}
