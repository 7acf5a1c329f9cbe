/*
 * Inserts option-scheduled and periodic maintenance jobs into the scheduler once per wall-clock
 * minute. The run loop polls each second and calls performScheduling when the epoch minute
 * advances; that method gathers both job kinds and schedules them inside a no-shutdown region
 * while holding the scheduler state's monitor.
 */
package org.solmerio.engine.index.run;

import java.util.List;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.option.ScheduleOptionUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * This thread runs in the {@link Scheduler} and once per minute inserts option-scheduled and periodic maintenance
 * jobs.
 */
public class ScheduledTriggersThread extends Thread {

	/** The log. */
	private static final Logger LOGGER = Logger.getLogger(ScheduledTriggersThread.class);

	/** The scheduler where scheduling takes place. */
	private final Scheduler scheduler;

	/** The previous minute processed. */
	private long previousMinute = 0;

	/** Constructor */
	public ScheduledTriggersThread(Scheduler scheduler) {
		this.scheduler = scheduler;
		setName("Scheduler ScheduledTriggersThread");
		// As a daemon, this endless loop does not keep the JVM alive.
		setDaemon(true);
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		while (true) {
			long currentTimeMillis = System.currentTimeMillis();
			// Integer division gives epoch minutes, e.g. 125000 ms becomes minute 2;
			// previousMinute starts at 0, so the first pass schedules at once.
			long minute = currentTimeMillis / 1000 / 60;
			if (minute > previousMinute) {
				// Set before scheduling, so a failed attempt waits until the next minute.
				previousMinute = minute;
				try {
					performScheduling(currentTimeMillis);
				} catch (StorageException e) {
					LOGGER.error("Could not schedule maintenance triggers due to storage system failure!", e);
				}
			}
			ThreadUtils.sleep(1000);
		}
	}

	/** Perform the scheduling for the given timestamp. */
	private void performScheduling(long currentTimeMillis) throws StorageException {
		List<JobDescriptor> jobs = ScheduleOptionUtils.getOptionScheduledJobs(currentTimeMillis,
				scheduler.storageSystem);
		jobs.addAll(PeriodicMaintenanceJobRegistry.getInstance().getScheduledJobs(currentTimeMillis));

		if (jobs.isEmpty()) {
			return;
		}

		synchronized (scheduler.state) {
			// Once shutdown has begun, this minute's jobs are dropped.
			if (!scheduler.shutdownLock.enterNoShutdownRegion()) {
				return;
			}

			try {
				scheduler.state.beginBusyPhase();
				scheduler.state.scheduleMaintenanceJobs(jobs, scheduler.storageSystem);
			} finally {
				// Runs even if scheduling throws, so the state returns to waiting and the shutdown
				// region is always left.
				scheduler.state.beginWaitingPhase();
				scheduler.shutdownLock.exitNoShutdownRegion();
			}
		}
	}
}
