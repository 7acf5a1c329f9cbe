package com.melnevo.landing.registration;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Server options for the registration service.
 */
public class RegistrationOptions implements IOption {

	private static final long serialVersionUID = 1L;

	/** Default option value for the option name. */
	public static final String OPTION_NAME = "registration.options";

	/** Default option value for the option description. */
	public static final String OPTION_DESCRIPTION = "User Registration";

	/** Whether user registration is enabled */
	@AOptionFieldDescription(description = "Enable user registration")
	public boolean enabled = false;

	/** The groups to which a newly registered user will be assigned */
	@AOptionFieldDescription(description = "Assign new users to the following groups (comma separated)")
	public String groups = "";

	/** The api key to access the mail-chimp service */
	@AOptionFieldDescription(description = "MailChimp API Key used to subscribe users to the newsletter")
	public String mailChimpApiKey = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Only an enabled registration needs the key; a disabled one validates even when the key
		// is empty. A null return means the options are valid.
		if (enabled && StringUtils.isEmpty(mailChimpApiKey)) {
			return "MailChimp API Key may not be null!";
		}
		return null;
	}

	/** Returns the configured group names, split at commas and whitespace. */
	public List<String> getGroups() {
		// An empty or null setting yields an empty list, so no groups are assigned.
		if (StringUtils.isEmpty(groups)) {
			return CollectionUtils.emptyList();
		}

		// Runs of commas and whitespace act as one separator, so "a, b,,c" gives [a, b, c]. A
		// leading separator still yields an empty first element.
		return Arrays.asList(groups.split("[\\s,]+"));
	}

}
