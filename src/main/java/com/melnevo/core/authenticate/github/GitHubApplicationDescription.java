package com.melnevo.core.authenticate.github;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

/** The configuration of a GitHub application used for OAuth login. */
public class GitHubApplicationDescription implements IOption {

	/** The serial version uid. */
	private static final long serialVersionUID = 1L;

	/** option name */
	public static final String OPTION_NAME = "auth.github.application";

	/** Option description */
	public static final String OPTION_DESCRIPTION = "GitHub Application";

	/** Client id */
	@AOptionFieldDescription(description = "Client id of the GitHub application")
	public String clientId;

	/** Client secret */
	@AOptionFieldDescription(description = "Client secret of the GitHub application")
	public String clientSecret;

	/** Create new users on first login. */
	@AOptionFieldDescription(description = "Create a new user on first login")
	public boolean createUserOnFirstLogin = false;

	@Override
	public String validate() {
		// The XOR flags exactly one of id and secret being set; both empty is valid and means
		// GitHub login is simply not configured.
		if (StringUtils.isEmpty(clientId) ^ StringUtils.isEmpty(clientSecret)) {
			return "GitHub client id and secret must be configured together.";
		}
		return null;
	}

	/** Whether the description is configured. */
	public boolean isConfigured() {
		// Both values must be non-empty, which is stricter than validate, so a description that
		// passes validation with both empty still reports false here.
		return !StringUtils.isEmpty(clientId) && !StringUtils.isEmpty(clientSecret);
	}

}
