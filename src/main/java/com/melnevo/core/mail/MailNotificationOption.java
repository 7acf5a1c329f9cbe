package com.melnevo.core.mail;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** Option for sending e-mail notifications. */
public class MailNotificationOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Name of this option. */
	public static final String OPTION_NAME = "mail.notification.option";

	/** Option name and description for the UI. */
	public static final String OPTION_DESCRIPTION = "Mail Notification Settings";

	/**
	 * Defaults to true, so sendHtmlMail sends nothing until an administrator switches this off.
	 */
	@AOptionFieldDescription(description = "Deactivate E-Mail notifications.")
	public boolean isMailsDeactivated = true;

	@Override
	public String validate() {
		return null;
	}
}
