/*
 * Sends a test HTML mail to the current user's address and reports the outcome as text. The
 * preconditions are checked in order: admin-user permission, a user address that is not empty and
 * contains '@', stored SMTP options with a host, and mail notifications not deactivated. The first
 * check that fails returns an explanatory text instead of sending. Only when all checks pass is a
 * mailer built from the stored options and the mail sent.
 */
package com.melnevo.service.mail;

import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.mail.SmtpServerOptions;

import java.util.Collections;

import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Sends a test mail with the given mail options to the current user.
 */
@ASolmeRioService(id = "test-mail-settings", type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "This service allows to test sending of e-mails. "
		+ "This will attempt to send an e-mail to the e-mail address of the current user "
		+ "and will provide details on any problems in the returned text.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A text describing success or problems.", description = "Requests the test mail to be sent.")
public class MailTestService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only callers allowed to administer users get past this check.
		this.getPermissions().checkAdminUsers();

		String emailAddress = this.getUser().getEmailAddress();

		if (StringUtils.isEmpty(emailAddress)) {
			return this.createTextResult("The e-mail address of the current user is not configured!");
		} else if (!emailAddress.contains("@")) {
			return this.createTextResult("The e-mail address of the current user is invalid: " + emailAddress);
		}

		SmtpServerOptions mailOptions = MailUtils.getMailOptions(getGlobalStorageSystem());
		// Missing options and options with an empty host are both treated as no configured server.
		if (mailOptions == null || StringUtils.isEmpty(mailOptions.host)) {
			return createTextResult(
					"No mail server configured. Please configure the server in the Mail Server Settings.");
		}

		MailNotificationOption notificationOption = MailUtils
				.getNotificationOption(IndexUtils.openServerOptionIndex(getGlobalStorageSystem()));

		// Sending is refused when notifications are switched off in the server options, even if
		// the SMTP settings are complete.
		if (notificationOption.isMailsDeactivated) {
			return createTextResult(
					"Warning: Mail notifications are disabled, no email can be sent. " + "Check 'Mail Notification Settings'!");
		}

		MailUtils mailUtils = new MailUtils(mailOptions);

		try {
			// The mail goes to a single recipient, the current user, and the global storage system
			// is passed along to the send call.
			mailUtils.sendHtmlMail(Collections.singletonList(emailAddress), "Melnevo Test Mail",
					"If you received this e-mail, <b>Melnevo's</b> mail support is configured correctly.",
					getGlobalStorageSystem());
			// Success returns the shared SUCCESS result rather than a text message.
			return SUCCESS;
		} catch (MailUtils.MailException e) {
			// A send failure becomes a text result carrying the exception's string form, so the
			// request itself still completes normally.
			return this.createTextResult("Sending of e-mail failed: " + e.toString());
		}
	}
}
