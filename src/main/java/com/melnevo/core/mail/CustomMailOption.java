package com.melnevo.core.mail;

import org.solmerio.engine.index.option.AMultilineOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** Override option for the mail templates. */
public class CustomMailOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Returns the name under which the option will be known. */
	public static final String OPTION_NAME = "custom.mail.option";

	/** Returns the description for the UI. */
	public static final String OPTION_DESCRIPTION = "Custom Mail Templates";

	/**
	 * Represents the options that are accessible via the configuration files.
	 */

	@AMultilineOption
	@AOptionFieldDescription(description = "The HTML header that will be appended to the beginning of each e-mail")
	public String header = "";

	@AMultilineOption
	@AOptionFieldDescription(description = "The HTML footer that will be appended to the end of each e-mail")
	public String footer = "";

	@Override
	public String validate() {
		// Header is checked before footer, so when both are invalid only the header error is
		// reported.
		if (!HTMLValidator.validate(header)) {
			return "The custom header contains invalid HTML code.";
		}
		if (!HTMLValidator.validate(footer)) {
			return "The custom footer contains invalid HTML code.";
		}
		
		// A null result means no validation error was found.
		return null;
	}
}
