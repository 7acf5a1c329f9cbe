/*
 * Serves metric notification rules through the shared base class. GET reads, PUT updates and
 * DELETE removes the current user's rule list, keyed by username, in the metric rule index. Any
 * other HTTP method ends in MethodNotSupportedException.
 */
package com.melnevo.service.user.notifications;

import com.melnevo.index.notifications.metrics.MetricNotificationRuleIndex;
import com.melnevo.index.notifications.metrics.MetricNotificationRules;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

/**
 * Service to store and retrieve metric notification rules.
 */
@ASolmeRioService(id = "metric-notification-rules", scope = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to manage the metric notification rules for a user.")
public class MetricNotificationRuleService extends NotificationRuleServiceBase<MetricNotificationRules> {

	/** Constructor */
	public MetricNotificationRuleService() {
		// Tells the base that the stored values are MetricNotificationRules instances.
		super(MetricNotificationRules.class);
	}

	@Override
	protected MetricNotificationRuleIndex getIndex() throws StorageException {
		return openGlobalIndex(MetricNotificationRuleIndex.class, null);
	}

}
