/*
 * Exposes the findings notification rules as a global service. The inherited process runs the
 * precondition hook, which adds nothing here, then serves GET, DELETE and PUT on one rule list per
 * user. Each list is named by the current username and kept in the findings rule index.
 */
package com.melnevo.service.user.notifications;

import com.melnevo.index.notifications.findings.FindingsNotificationRuleIndex;
import com.melnevo.index.notifications.findings.FindingsNotificationRules;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

/**
 * Service to store and retrieve findings notification rules.
 */
@ASolmeRioService(id = "findings-notification-rules", scope = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to manage the findings notification rules for a user.")
public class FindingsNotificationRuleService
		extends NotificationRuleServiceBase<FindingsNotificationRules> {

	/** Constructor */
	public FindingsNotificationRuleService() {
		super(FindingsNotificationRules.class);
	}

	@Override
	protected FindingsNotificationRuleIndex getIndex() throws StorageException {
		// Each call to getIndex opens the global index again.
		return openGlobalIndex(FindingsNotificationRuleIndex.class, null);
	}

}
