/*
 * Checks every project notification rule stored in the global index against the current context,
 * and mails that rule's recipients when it matches. checkRulesAndNotify opens the index, flattens
 * all index entries into one rule list, then evaluates each rule on its own. Exceptions from one
 * rule are logged and do not stop later rules. Recipients come from the listed user names and from
 * the members of the listed groups, resolved through the alias lookup and kept only if they have
 * an email address.
 */
package com.melnevo.index.notifications.project;

import com.melnevo.core.mail.MailUtils;
import com.melnevo.index.notifications.ENotificationThresholdViolationResult;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.notifications.NotifierBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Sends out notifications based on Project thresholds. Unlike the {@link MetricNotifier} this notifier does not inform
 * single users but rather sends emails to any recipient specified in the {@link ProjectNotificationRule} settings.
 */
public class ProjectNotifier extends NotifierBase {

	/** A collection of user defined notification rules. */
	private ProjectNotificationRuleIndex projectNotificationRuleIndex;

	/** Constructor. */
	public ProjectNotifier(NotificationContext notificationContext) {
		super(notificationContext);
	}

	@Override
	public void checkRulesAndNotify() throws StorageException {
		// The index is opened on each call rather than in the constructor.
		projectNotificationRuleIndex = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(ProjectNotificationRuleIndex.class, null);

		notificationContext.getLogger().info("Start matching project notification rules.");
		List<ProjectNotificationRule> rules = getRules();

		for (ProjectNotificationRule rule : rules) {
			// Each rule is evaluated in isolation, so a failure in one still lets the remaining
			// rules be checked.
			safelyMatchRule(rule);
		}

		notificationContext.getLogger().info("Finished matching project notification rules.");
	}

	private void safelyMatchRule(ProjectNotificationRule rule) {
		try {
			matchRule(rule);
		} catch (InvalidNotificationRuleException e) {
			// Invalid rules are logged as warnings, while storage and threshold configuration
			// errors are logged as errors; neither is rethrown.
			notificationContext.getLogger()
					.warn("Encountered invalid project notification rule '" + rule.getRuleName() + "'.", e);
		} catch (StorageException | MetricThresholdConfigurationException e) {
			notificationContext.getLogger().error(
					"Encountered exception, when processing notification rule '" + rule.getRuleName() + "'.", e);
		}
	}

	private void matchRule(ProjectNotificationRule rule)
			throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {
		NotificationThresholdViolationInfo info = rule.matches(notificationContext);
		// Any result other than NO_MATCH leads to a mail, with the info passed on for the message.
		if (info.getResult() != ENotificationThresholdViolationResult.NO_MATCH) {
			sendMails(rule, info);
		}
	}

	private List<ProjectNotificationRule> getRules() throws StorageException {
		PairList<String, ProjectNotificationRules> indexEntries = projectNotificationRuleIndex.getAllEntries();
		List<ProjectNotificationRule> rules = new ArrayList<>();
		for (int i = 0; i < indexEntries.size(); i++) {
			// Only the rule sets are used; the index keys are dropped, and rules keep the index's
			// order.
			rules.addAll(indexEntries.getSecond(i).getRules());
		}
		return rules;
	}

	private void sendMails(ProjectNotificationRule rule, NotificationThresholdViolationInfo info)
			throws StorageException {
		// Collecting into sets means a user listed directly and also through a group receives one
		// copy.
		Set<User> recipients = getRecipientUsers(rule);
		Set<String> recipientEmailAddresses = getEmailAddressesFromUsers(recipients);

		// A new helper is built for each matching rule, so subject and content reflect that rule
		// and its violation info.
		ProjectNotificationMailHelper builder = new ProjectNotificationMailHelper(notificationContext, rule, info);
		try {
			String subject = builder.buildSubject();
			String content = builder.buildContent();
			notificationContext.getMailUtils().sendHtmlMail(recipientEmailAddresses, subject, content,
					notificationContext.getGlobalStorageSystem());
		} catch (MailUtils.MailException e) {
			// A failed send is logged and not rethrown, so matching continues with the next rule.
			notificationContext.getLogger().error("Email sending failed: " + e.getMessage(), e);
		}
	}

	private Set<User> getRecipientUsers(ProjectNotificationRule rule) throws StorageException {
		Set<User> recipients = new HashSet<>();

		List<String> recipientUsernames = rule.getRecipientUsers();
		addUsersToSet(recipientUsernames, recipients);

		List<String> recipientGroups = rule.getRecipientGroups();
		for (String group : recipientGroups) {
			// Group members are given as user names, and they pass through the same alias
			// resolution as directly listed users.
			UserGroup userGroup = notificationContext.getUserGroupIndex().getValue(group);
			addUsersToSet(userGroup.getUserNames(), recipients);
		}

		return recipients;
	}

	private void addUsersToSet(Collection<String> usernames, Set<User> recipients) {
		for (String username : usernames) {
			User user = notificationContext.getUserAliasLookup().resolveAliasToUser(username);
			// Names that resolve to no user, or to a user without an email address, are dropped
			// without a log entry.
			if (user != null && !StringUtils.isEmpty(user.getEmailAddress())) {
				recipients.add(user);
			}
		}
	}

	private static Set<String> getEmailAddressesFromUsers(Set<User> users) {
		Set<String> emailAddresses = new HashSet<>();
		for (User user : users) {
			// Two users with the same address yield a single entry.
			emailAddresses.add(user.getEmailAddress());
		}
		return emailAddresses;
	}

}
