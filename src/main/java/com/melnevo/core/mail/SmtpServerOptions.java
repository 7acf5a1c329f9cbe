/*
 * Holds the SMTP connection and sender settings as public, annotated fields that the option system
 * can fill; MailUtils reads them to build its JavaMail session properties and the login it offers
 * the server.
 */
package com.melnevo.core.mail;

import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** {@link IOption} for Melnevo server mail configuration. */
public class SmtpServerOptions implements IOption {
	
	private static final long serialVersionUID = 1L;

	/** Name of this option. */
	public static final String OPTION_NAME = "mail.options";
	
	/** Option name and description for the UI. */
	public static final String OPTION_DESCRIPTION = "Mail Server Settings";

	@AOptionFieldDescription(description = "SMTP Server Host")
	public String host = "";
	
	/**
	 * MailUtils puts this port in mail.smtp.port and, when useSSL is set, also on the SSL socket
	 * factory.
	 */
	@AOptionFieldDescription(description = "SMTP Server Port")
	public int port = 465;
	
	@AOptionFieldDescription(description = "Use SSL")
	public boolean useSSL = true;

	@AOptionFieldDescription(description = "Use StartTLS")
	public boolean useStartTls = true;

	@AOptionFieldDescription(description = "Email Address to use as sender")
	public String fromEMail = "";

	@AOptionFieldDescription(description = "Name to use in the FROM field")
	public String fromName = "Melnevo";

	/**
	 * When empty, MailUtils logs in with fromEMail instead.
	 */
	@AOptionFieldDescription(description = "The (optional) username for the SMTP server. If this is not provided, the email address will be used")
	public String username = "";

	/**
	 * An empty password makes MailUtils set mail.smtp.auth to false.
	 */
	@APasswordOption
	@AOptionFieldDescription(description = "SMTP Server password")
	public String password = "";

	@Override
	public String validate() {
		return null;
	}
}
