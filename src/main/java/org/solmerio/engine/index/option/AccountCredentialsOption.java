package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

/** Credentials of an account on an external server (multi option; the selector is the account name). */
public class AccountCredentialsOption implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The server URL. */
	@AOptionFieldDescription(description = "The URL of the server")
	public String url = "";

	/** The user name. */
	@AOptionFieldDescription(description = "The user name")
	public String username = "";

	/** The password. */
	@APasswordOption
	@AOptionFieldDescription(description = "The password or access token")
	public String password = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Only the URL is required. User name and password pass validation when empty, so this
		// check never rejects missing credentials.
		if (StringUtils.isEmpty(url)) {
			return "The URL may not be empty.";
		}
		return null;
	}
}
