/*
 * Runs once a revision analysis finishes. Commits on ignored branches are skipped. Otherwise it
 * builds one NotificationContext and hands it to the findings, project and metric notifiers, in
 * that order. Each notifier shares the context's indexes, mail settings and logger.
 */
package com.melnevo.index.notifications;

import com.melnevo.index.notifications.findings.FindingsNotifier;
import com.melnevo.index.notifications.metrics.MetricNotifier;
import com.melnevo.index.notifications.project.ProjectNotifier;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.Scheduler;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A trigger that executes all {@link NotifierBase} at the end of a revision analysis.
 */
public class NotificationTrigger extends PostRevisionAnalysisTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		if (Scheduler.isOnIgnoredBranch(jobDescriptor.getSchedulingCommit())) {
			return;
		}

		NotificationContext notificationContext = NotificationContext.createNotificationContext(jobDescriptor,
				rootStorageSystem, getLogger());

		// The context is null when the global partition has no mail options or the mail host is
		// empty, so no notifier runs.
		if (notificationContext != null) {
			executeNotifiers(notificationContext);
		}
	}

	/**
	 * Executes the {@link NotifierBase}.
	 */
	private void executeNotifiers(NotificationContext notificationContext) {
		List<NotifierBase> notifiers = new ArrayList<>();

		notifiers.add(new FindingsNotifier(notificationContext));
		notifiers.add(new ProjectNotifier(notificationContext));
		notifiers.add(new MetricNotifier(notificationContext));

		for (NotifierBase notifier : notifiers) {
			// A StorageException from one notifier is logged and the loop goes on, so the later
			// notifiers still run.
			try {
				notifier.checkRulesAndNotify();
			} catch (StorageException e) {
				getLogger().error("Error while executing notifier", e);
			}
		}
	}

}
