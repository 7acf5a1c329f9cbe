/*
 * Emails each user whose findings rules match the current commit, using one mail body that is
 * shared by all users. initialize opens the global rule index, creates the mail helper and builds
 * that body once. processRules then reads the helper's activated triggers and finding churn list
 * to pick the first matching rule for each user, so it depends on the fields initialize sets.
 */
package com.melnevo.index.notifications.findings;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.UserNotifierBase;
import com.melnevo.index.tracking.FindingChurnList;

import java.util.EnumSet;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

/** Sends out notifications based on Findings thresholds. */
public class FindingsNotifier extends UserNotifierBase<FindingsNotificationRules> {

	private FindingsNotificationRuleIndex findingsNotificationRuleIndex;
	private FindingsNotificationMailHelper findingsNotificationMailHelper;

	private String mailContent;

	/** Constructor. */
	public FindingsNotifier(NotificationContext notificationContext) {
		super(notificationContext);
	}

	@Override
	protected void initialize() throws StorageException {
		findingsNotificationRuleIndex = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(FindingsNotificationRuleIndex.class, null);

		findingsNotificationMailHelper = new FindingsNotificationMailHelper(notificationContext);
		// The content is built once here and reused for every user; the link base passed in is
		// null when the base URL or the project alias is unset.
		mailContent = findingsNotificationMailHelper.buildMailContent(buildFindingDetailsLinkBase());
	}

	private String buildFindingDetailsLinkBase() throws StorageException {
		String projectAlias = notificationContext.getProjectAlias();
		String baseUrl = BaseUrlOption.getBaseUrl(notificationContext.getGlobalStorageSystem());

		// If either value is missing, no link base is formed, instead of one with the text "null"
		// in it.
		if (baseUrl == null || projectAlias == null) {
			return null;
		}
		// For example, base URL "B/" and alias "p" give "B/findings.html#details/p/?id=", which
		// ends so that a finding id can follow.
		return baseUrl + "findings.html#details/" + projectAlias + "/?id=";
	}

	@Override
	protected void processRules(User user, FindingsNotificationRules notificationRules)
			throws StorageException {
		EnumSet<EFindingsNotificationTrigger> activatedTriggers = findingsNotificationMailHelper
				.getActivatedTriggers();
		FindingChurnList findingChurnList = findingsNotificationMailHelper.getFindingChurnList();
		String commitUserName = notificationContext.getCommitUserName();

		// findFirst keeps rule order, so only the first matching rule names the subject, and a
		// user gets at most one mail even when several rules match.
		Optional<FindingsNotificationRule> matchedRule = notificationRules.getRules().stream()
				.filter(rule -> rule.matches(notificationContext, commitUserName, activatedTriggers,
						findingChurnList))
				.findFirst();

		if (matchedRule.isPresent()) {
			// The commit's revision goes into the subject next to the project and rule names.
			String revision = notificationContext.getRepositoryLogEntry().getRevision();
			String subject = findingsNotificationMailHelper.buildSubject(
					notificationContext.getProjectName(), matchedRule.get().getRuleName(), revision);
			sendEmail(user, subject, mailContent);
		}
	}

	@Override
	protected PairList<String, FindingsNotificationRules> getAllNotificationEntries()
			throws StorageException {
		return findingsNotificationRuleIndex.getAllEntries();
	}

}
