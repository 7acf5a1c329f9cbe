package com.melnevo.index.notifications;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A base class for all notifiers that checks the given rules and sends an email if applicable to a user.
 * 
 * @param <T>
 *            type of the rule.
 */
public abstract class UserNotifierBase<T extends INotificationRules<?>> extends NotifierBase {

	/**
	 * Constructor.
	 */
	public UserNotifierBase(NotificationContext notificationContext) {
		super(notificationContext);
	}

	/** {@inheritDoc} */
	@Override
	public void checkRulesAndNotify() throws StorageException {
		// Order matters: subclasses prepare their state in initialize before any entries are read.
		initialize();
		sendMailsToQualifyingUsers();
	}

	/**
	 * Retrieves all rules and sends emails to qualifying users. This is the main method of this class.
	 */
	protected void sendMailsToQualifyingUsers() throws StorageException {
		PairList<String, T> allNotificationEntries = getAllNotificationEntries();

		// Entries are handled by index, so a username that appears more than once is resolved and
		// processed once for each entry.
		for (int i = 0; i < allNotificationEntries.size(); i++) {
			String username = allNotificationEntries.getFirst(i);

			User user = notificationContext.getUserAliasLookup()
					.resolveAliasToUser(username);

			// Permission is checked per entry against the context's project, so rules of users
			// without read access are never processed.
			String projectName = notificationContext.getProjectName();
			if (mayAccessProject(user, projectName)) {
				processRules(user, allNotificationEntries.getSecond(i));
			}
		}
	}


	/** Initializes all fields and calls all methods that are prerequisites for the main method. */
	protected abstract void initialize() throws StorageException;

	/** Returns all notification entries relevant for this context. */
	protected abstract PairList<String, T> getAllNotificationEntries() throws StorageException;

	/** proccesses the rules of the user. */
	protected abstract void processRules(User user, T rules) throws StorageException;
}
