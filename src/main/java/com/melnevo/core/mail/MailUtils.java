package com.melnevo.core.mail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class contains utility methods for sending e-mails.
 */
public class MailUtils {

	/** Exception that will be thrown if there is an error sending a mail. */
	public static class MailException extends Exception {

		private static final long serialVersionUID = 1L;

		public MailException(String message, Throwable cause) {
			super(message, cause);
		}

		public MailException(String message) {
			super(message);
		}

	}

	/** The mail session used for sending the mails. */
	private final Session session;

	/** The configured options. */
	private final SmtpServerOptions mailOptions;

	/** Instantiates the mail utils with SMTP server options. */
	public MailUtils(SmtpServerOptions mailOptions) {
		this.mailOptions = mailOptions;
		// The properties are fixed here, but the authenticator reads username and password from
		// the options object each time it is asked.
		this.session = createSession(mailOptions);
	}

	/** Creates the mail session based on the given options. */
	private static Session createSession(final SmtpServerOptions mailOptions) {
		Properties properties = createProperties(mailOptions);
		return Session.getInstance(properties, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				String username = mailOptions.username;
				// An empty username falls back to the sender address.
				if (StringUtils.isEmpty(username)) {
					username = mailOptions.fromEMail;
				}
				return new PasswordAuthentication(username, mailOptions.password);
			}
		});
	}

	/** Creates the properties for the mail session. */
	private static Properties createProperties(SmtpServerOptions options) {
		Properties properties = new Properties();
		properties.put("mail.transport.protocol", "smtp");

		// SSL is used from the first byte on the configured port, and fallback false stops a retry
		// over a plain connection if the SSL handshake fails.
		if (options.useSSL) {
			properties.put("mail.smtp.socketFactory.port", Integer.toString(options.port));
			properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			properties.put("mail.smtp.socketFactory.fallback", "false");
		}

		properties.put("mail.smtp.host", options.host);
		properties.put("mail.smtp.port", Integer.toString(options.port));
		// StartTLS is set independently of SSL, and both are on by default.
		properties.put("mail.smtp.starttls.enable", Boolean.toString(options.useStartTls));

		// Authentication is requested only when a password is set; a username without a password
		// sends unauthenticated.
		boolean useAuthentication = !StringUtils.isEmpty(options.password);
		properties.put("mail.smtp.auth", Boolean.toString(useAuthentication));
		return properties;
	}

	/**
	 * Prepares the mime message for the given recipients and the given subject.
	 *
	 * @throws AddressException
	 */
	private Message prepareMessage(Collection<String> recipients, String subject)
			throws MessagingException, UnsupportedEncodingException, AddressException {
		Message message = new MimeMessage(session);

		// A sender name that cannot be encoded raises UnsupportedEncodingException here.
		message.setFrom(new InternetAddress(mailOptions.fromEMail, mailOptions.fromName));

		List<InternetAddress> toAddresses = new ArrayList<>();
		for (String recipient : recipients) {
			// A single malformed recipient throws AddressException, and no mail is sent to anyone.
			toAddresses.add(new InternetAddress(recipient));
		}
		message.setRecipients(Message.RecipientType.TO,
				CollectionUtils.toArray(toAddresses, InternetAddress.class));
		message.setSubject(subject);
		message.setSentDate(new Date());
		return message;
	}

	/**
	 * Sends a mail to all recipients with the given subject and the HTML version as
	 * the body of the mail. Before sending, additional information such as a header
	 * and a footer is added to the mail.
	 */
	public void sendHtmlMail(Collection<String> recipients, String subject, String content,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, MailException {

		// The notification switch is checked first, so deactivated mails never read the template
		// option.
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null);
		MailNotificationOption notificationOption = getNotificationOption(serverOptionIndex);

		if (notificationOption.isMailsDeactivated) {
			return;
		}

		CustomMailOption customMailOption = getCustomMailOption(globalStorageSystem);
		// Without a registered template option, the content is sent unchanged.
		if (customMailOption != null) {
			content = extendMailContentWithHeaderAndFooter(customMailOption, content);
		}

		sendHtmlMail(recipients, subject, content);
	}

	/**
	 * Reads the mail notification option.
	 */
	public static MailNotificationOption getNotificationOption(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(MailNotificationOption.OPTION_NAME,
				MailNotificationOption.class, serverOptionIndex);
	}

	/**
	 * Reads the custom mail template option.
	 */
	private static CustomMailOption getCustomMailOption(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null);
		return ServerOptionRegistry.getInstance().getServerOption(CustomMailOption.OPTION_NAME,
				CustomMailOption.class, serverOptionIndex);
	}

	/**
	 * Returns the header, the content and the footer in a new string.
	 */
	private static String extendMailContentWithHeaderAndFooter(CustomMailOption customMailOption,
			String mailContent) {
		StringWriter extendedContent = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(extendedContent), null);

		// Each non-empty piece gets its own DIV, in the order header, content, footer; an empty
		// header or footer adds no element.
		appendTextNotEmpty(writer, customMailOption.header);
		appendTextNotEmpty(writer, mailContent);
		appendTextNotEmpty(writer, customMailOption.footer);

		writer.close();
		return extendedContent.toString();
	}

	/** Appends the raw text wrapped in a DIV if it is not empty. */
	private static void appendTextNotEmpty(HTMLWriter writer, String string) {
		if (!StringUtils.isEmpty(string)) {
			writer.openElement(EHTMLElement.DIV);
			// The string is written raw, so header, footer and content go into the mail as HTML
			// markup.
			writer.addRawString(string);
			writer.closeElement(EHTMLElement.DIV);
		}
	}

	/**
	 * Sends a mail to all recipients with the given subject and the HTML version as
	 * the body of the mail.
	 */
	private void sendHtmlMail(Collection<String> recipients, String subject, String html) throws MailException {
		try {

			Message message = prepareMessage(recipients, subject);

			// Main plain text part
			MimeBodyPart textPart = new MimeBodyPart();
			// The plain text part is derived from the same HTML, so both parts carry the same
			// text.
			textPart.setContent(htmlToText(html), EMimeType.PLAIN.getType());

			// HTML part
			MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setContent(html, EMimeType.HTML.getType());

			// put both parts together (so the html part is preferred)
			Multipart multipart = new MimeMultipart("alternative");
			// In multipart/alternative the last part is preferred, so text must be added before
			// HTML.
			multipart.addBodyPart(textPart);
			multipart.addBodyPart(htmlPart);

			// Set as mail content
			message.setContent(multipart);

			// Authentication, if enabled, goes through the session's authenticator.
			Transport.send(message);
		} catch (MessagingException | UnsupportedEncodingException e) {
			// Preparation and transport failures both end here, with the subject in the message to
			// identify the mail.
			throw new MailException("Error while preparing the mail for transport (mail subject: " + subject + ").", e);
		}
	}

	/**
	 * Converts a HTML document into plain text. A simple string based replacement.
	 */
	/* package */ static String htmlToText(String html) {
		// Order matters: line breaks and links are converted before all remaining tags are
		// stripped, or the link targets would be lost. Example: Hi<br/>see <a href="u">docs</a>
		// becomes Hi, a line break, then see docs [u]. Tags spanning several lines are not
		// matched, and entities are not decoded.
		html = html.replaceAll("(?i)<br.*?>", StringUtils.LINE_SEPARATOR);
		html = html.replaceAll("(?i)<a\\s.*?href=\"(.*?)\".*?>(.*?)</a>", "$2 [$1]");
		html = html.replaceAll("<.*?>", "");
		return html;
	}

	/** Returns the mail options or <code>null</code> if they are not available. */
	public static SmtpServerOptions getMailOptions(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// The option name here matches SmtpServerOptions.OPTION_NAME.
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		return ServerOptionRegistry.getInstance().getOption("server",
				"mail.options", null, SmtpServerOptions.class, optionIndex);
	}

	/**
	 * Creates the MailUtils object from the server options found in the given
	 * system.
	 *
	 * @throws MailException in case the server options are not defined.
	 */
	public static MailUtils createMailUtils(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, MailException {
		SmtpServerOptions smtpServerOptions = getMailOptions(globalStorageSystem);
		// A missing SMTP configuration is reported as MailException rather than returned as null.
		if (smtpServerOptions == null) {
			throw new MailException("SMTP server options are not defined.");
		}
		return new MailUtils(smtpServerOptions);
	}

}
