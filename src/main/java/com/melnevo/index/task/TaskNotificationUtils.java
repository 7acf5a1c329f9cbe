package com.melnevo.index.task;

import com.melnevo.core.mail.MailUtils;
import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Sends mails about tasks to the users involved, as selected in their {@link TaskNotificationOption}. The user who
 * caused the event is never notified. Mail problems are logged and do not fail the request.
 */
public class TaskNotificationUtils {

	/** Name of the user option. */
	private static final String OPTION_NAME = "tasks.mail.notifications";

	/** Notifies the assignee of a newly created task. */
	public static void sendCreationNotification(Task task, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		String subject = "Task #" + task.getId() + " was assigned to you: " + task.getSubject();
		String content = createContent(serviceInfo, "Task #" + task.getId() + " in project "
				+ serviceInfo.getProjectName() + " was created by " + task.getAuthor() + " and assigned to you.", task,
				task.getDescription());
		// Only the assignee is notified. An empty or null assignee leaves the list empty, and no
		// mail is sent.
		sendToUsers(serviceInfo, toList(task.getAssignee()), option -> option.notifyOnAssignment, subject, content);
	}

	/** Notifies author and assignee of a task about a new comment. */
	public static void sendCommentNotification(Task task, String comment, ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		String subject = "New comment on task #" + task.getId() + ": " + task.getSubject();
		String content = createContent(serviceInfo, serviceInfo.getUser().getUsername() + " commented on task #"
				+ task.getId() + " in project " + serviceInfo.getProjectName() + ":", task, comment);
		// If the author is also the assignee, the user is notified once, since sendToUsers removes
		// duplicates.
		sendToUsers(serviceInfo, toList(task.getAuthor(), task.getAssignee()), option -> option.notifyOnComment,
				subject, content);
	}

	/** Returns the non-empty user names. */
	private static List<String> toList(String... userNames) {
		List<String> result = new ArrayList<>();
		for (String userName : userNames) {
			// Null and empty names are dropped, so unset task roles never reach the user lookup.
			if (!StringUtils.isEmpty(userName)) {
				result.add(userName);
			}
		}
		return result;
	}

	/** Creates the HTML content of a mail. */
	private static String createContent(ISolmeRioServiceInfo serviceInfo, String intro, Task task, String text) {
		StringWriter content = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(content), null);
		writer.addClosedTextElement(EHTMLElement.DIV, intro);
		writer.addClosedTextElement(EHTMLElement.DIV, task.getSubject());
		// An empty description or comment adds no third block to the mail.
		if (!StringUtils.isEmpty(text)) {
			writer.addClosedTextElement(EHTMLElement.DIV, text);
		}
		writer.close();
		return content.toString();
	}

	/** Sends the mail to those of the users (except the current one) whose option accepts it. */
	private static void sendToUsers(ISolmeRioServiceInfo serviceInfo, List<String> userNames,
			Predicate<TaskNotificationOption> accepts, String subject, String content) throws StorageException {
		SchemaAwareStorageSystem globalStorage = serviceInfo.getGlobalStorageSystem();
		UserIndex userIndex = globalStorage.openGlobalIndex(UserIndex.class, null);
		UserOptionIndex optionIndex = globalStorage.openGlobalIndex(UserOptionIndex.class, null);
		String currentUser = serviceInfo.getUser().getUsername();

		// Two users sharing one address receive a single copy.
		Set<String> recipients = new LinkedHashSet<>();
		// Duplicate user names are removed while keeping their order.
		for (String userName : new LinkedHashSet<>(userNames)) {
			User user = userIndex.getValue(userName);
			// Unknown users, the acting user and users without an email address are skipped.
			if (user == null || userName.equals(currentUser) || StringUtils.isEmpty(user.getEmailAddress())) {
				continue;
			}
			TaskNotificationOption option = UserOptionRegistry.getInstance().getOption(userName, OPTION_NAME, null,
					TaskNotificationOption.class, optionIndex);
			// Without a stored option the user is skipped, so the field defaults are not applied
			// here.
			if (option != null && accepts.test(option)) {
				recipients.add(user.getEmailAddress());
			}
		}
		// Mail setup is skipped entirely when nobody is to be notified.
		if (recipients.isEmpty()) {
			return;
		}
		try {
			// One mail goes to all recipients together.
			MailUtils.createMailUtils(globalStorage).sendHtmlMail(recipients, subject, content, globalStorage);
		} catch (MailUtils.MailException e) {
			serviceInfo.getLogger().error("Could not send task notification: " + e.getMessage(), e);
		}
	}
}
