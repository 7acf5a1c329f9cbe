/*
 * Lets administrators read, replace and delete the project notification rules. Every request first
 * passes an admin check. All requests share one list under the fixed key "rules" rather than a
 * list per user. Parsed input is filtered so that only non-null rules passing checkValidity are
 * kept, both for constant-threshold rules and for rules whose threshold comes from the
 * configuration. Rejected rules are logged rather than returned as errors.
 */
package com.melnevo.service.user.notifications;

import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.project.ProjectNotificationRule;
import com.melnevo.index.notifications.project.ProjectNotificationRuleIndex;
import com.melnevo.index.notifications.project.ProjectNotificationRuleWithConfiguration;
import com.melnevo.index.notifications.project.ProjectNotificationRules;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Web service for project notification rules.
 */
@ASolmeRioService(id = "project-notification-rules", scope = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service to load and store project notification rules.")
public class ProjectNotificationRuleService extends NotificationRuleServiceBase<ProjectNotificationRules> {

	/** Name of the list holding all project notification rules. */
	private static final String PROJECT_NOTIFICATION_RULES_KEY = "rules";

	/** Constructor */
	public ProjectNotificationRuleService() {
		super(ProjectNotificationRules.class);
	}

	@Override
	protected ValueIndexBase<ProjectNotificationRules> getIndex() throws StorageException {
		return openGlobalIndex(ProjectNotificationRuleIndex.class, null);
	}

	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query) throws ServiceException, StorageException {
		// The base process calls this before it dispatches on the method, so GET, PUT and DELETE
		// all pass through this check.
		getPermissions().checkAdmin();
	}

	@Override
	protected ProjectNotificationRules parseElement(HttpQuery query) throws ServiceException {
		ProjectNotificationRules parsedRules = super.parseElement(query);

		// The same generic helper filters both lists and keeps the input order, so two valid rules
		// and one invalid rule become a two-element list.
		List<ProjectNotificationRule> validatedRules = getOnlyValidRules(parsedRules.getRulesWithConstantThreshold());
		List<ProjectNotificationRuleWithConfiguration> validatedRulesWithConfiguration = getOnlyValidRules(
				parsedRules.getRulesWithThresholdFromConfiguration());

		// A new rules object is built from the filtered lists rather than editing the parsed one.
		return new ProjectNotificationRules(validatedRules, validatedRulesWithConfiguration);
	}

	/**
	 * Filters the input list for valid rules only.
	 *
	 * @param rules input list with possibly invalid rules
	 * @return list containing only valid rules
	 */
	private <T extends ProjectNotificationRule> List<T> getOnlyValidRules(List<T> rules) {
		List<T> validatedRules = new ArrayList<>();
		for (T rule : rules) {
			appendIfValid(validatedRules, rule);
		}
		return validatedRules;
	}

	/** Adds the rule to the list if it is non-null and valid, otherwise logs a warning. */
	private <T extends ProjectNotificationRule> void appendIfValid(List<T> validatedRules, T rule) {
		try {
			// Null entries are dropped without a warning. A rule is added only after checkValidity
			// returns, so an invalid rule never reaches the list.
			if (rule != null) {
				rule.checkValidity();
				validatedRules.add(rule);
			}
		} catch (InvalidNotificationRuleException e) {
			getLogger().warn("Creation of invalid project notification rule '" + rule.getRuleName() + "'.", e);
		}
	}

	@Override
	protected String getElementName() {
		// Replaces the username-based name of the base class, so every admin reads and edits the
		// same list.
		return PROJECT_NOTIFICATION_RULES_KEY;
	}

}
