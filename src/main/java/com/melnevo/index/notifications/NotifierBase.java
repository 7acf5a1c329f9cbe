/*
 * Holds the shared NotificationContext for notifier subclasses. It gives them two helpers: a check
 * that a user may read a project, and sending an HTML mail to one user. Both helpers take the
 * group index, global storage, mail utilities and logger from the context.
 */
package com.melnevo.index.notifications;

import com.melnevo.core.mail.MailUtils;

import java.util.Collections;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The base class for all notifiers.
 */
public abstract class NotifierBase {

	protected final NotificationContext notificationContext;

	/**
	 * Constructor.
	 */
	public NotifierBase(NotificationContext notificationContext) {
		this.notificationContext = notificationContext;
	}

	/**
	 * Checks the rules and sends emails.
	 */
	public abstract void checkRulesAndNotify() throws StorageException;


	/** Returns true if the user may access the project. */
	protected boolean mayAccessProject(User user, String projectName) throws StorageException {
		// A null user, such as an alias that resolved to no user, gets false rather than an error.
		if (user == null) {
			return false;
		}

		// Permissions are built on each call, and the global ProjectIndex is opened each time.
		ServicePermissions permissions = new ServicePermissions(user, projectName,
				notificationContext.getUserGroupIndex(),
				notificationContext.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null));

		return permissions.mayReadProject(projectName);
	}

	/**
	 * Sends an email to the corresponding user.
	 */
	protected void sendEmail(User user, String subject, String mailContent) throws StorageException {
		String emailAddress = user.getEmailAddress();

		// With a missing or empty address, the user gets only a logged warning and no mail.
		if (StringUtils.isEmpty(emailAddress)) {
			notificationContext.getLogger()
					.warn("Can not send notification email to user " + user.getUsername()
							+ " because no email address was provided.");
			return;
		} else {
			try {
				notificationContext.getMailUtils().sendHtmlMail(Collections.singletonList(emailAddress), subject,
						mailContent, notificationContext.getGlobalStorageSystem());
			} catch (MailUtils.MailException e) {
				notificationContext.getLogger().error("Email sending failed: " + e.getMessage(), e);
			}
		}
	}

}
