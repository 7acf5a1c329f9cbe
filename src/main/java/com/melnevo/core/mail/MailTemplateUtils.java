/*
 * Sends the welcome mail for a new account. It returns false without sending when the user has no
 * e-mail address; otherwise it builds an HTML body and sends it with a fixed subject to that
 * single address. Storage and mail failures are logged and reported as false rather than thrown,
 * so the caller sees only the boolean.
 */
package com.melnevo.core.mail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/** Creates and sends the mails that follow fixed templates. */
public class MailTemplateUtils {

	/** Subject of the welcome mail. */
	private static final String WELCOME_SUBJECT = "Welcome to Melnevo";

	/**
	 * Sends the welcome mail with the login data to a new user. Returns whether the mail was sent;
	 * failures are logged.
	 */
	public static boolean sendWelcomeMail(User user, String password, SchemaAwareStorageSystem globalStorageSystem,
			ILogger logger, String serverUrl, String contact) {
		if (StringUtils.isEmpty(user.getEmailAddress())) {
			logger.warn("No welcome mail sent to user " + user.getUsername() + ": no e-mail address given.");
			return false;
		}
		try {
			MailUtils.createMailUtils(globalStorageSystem).sendHtmlMail(
					Collections.singletonList(user.getEmailAddress()), WELCOME_SUBJECT,
					createWelcomeMailContent(user, password, serverUrl, contact), globalStorageSystem);
			return true;
		} catch (StorageException | MailUtils.MailException e) {
			logger.error("Could not send welcome mail to user " + user.getUsername() + ": " + e.getMessage(), e);
			return false;
		}
	}

	/** Creates the HTML body of the welcome mail. */
	private static String createWelcomeMailContent(User user, String password, String serverUrl, String contact) {
		StringWriter content = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(content), null);
		// Greets by first name and falls back to the user name: an empty first name with user name
		// "jdoe" gives "Hello jdoe,".
		String name = StringUtils.isEmpty(user.getFirstName()) ? user.getUsername() : user.getFirstName();
		writer.addClosedTextElement(EHTMLElement.DIV, "Hello " + name + ",");
		// The raw break tags between blocks add a blank line to the mail.
		writer.addRawString("<br />");
		writer.addClosedTextElement(EHTMLElement.DIV, "an account has been created for you on the Melnevo server:");
		// The link, and further down the contact sentence, are left out when their value is empty.
		if (!StringUtils.isEmpty(serverUrl)) {
			writer.addClosedTextElement(EHTMLElement.A, serverUrl, EHTMLAttribute.HREF, serverUrl);
		}
		writer.addClosedTextElement(EHTMLElement.DIV, "User name: " + user.getUsername());
		writer.addClosedTextElement(EHTMLElement.DIV, "Password: " + password);
		writer.addRawString("<br />");
		writer.addClosedTextElement(EHTMLElement.DIV, "Please change your password after your first login.");
		if (!StringUtils.isEmpty(contact)) {
			writer.addClosedTextElement(EHTMLElement.DIV, "If you have any questions, please contact " + contact + ".");
		}
		// Closing flushes the PrintWriter into the StringWriter; reading the content before this
		// could miss output still held by the writers.
		writer.close();
		return content.toString();
	}
}
