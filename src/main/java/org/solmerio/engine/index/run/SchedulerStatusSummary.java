package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import org.solmerio.engine.index.core.trigger.TriggerCompilationException;

/**
 * A small summary of the scheduler's state, published for status services and health checks.
 */
public class SchedulerStatusSummary implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The time of the last refresh of the scheduler. */
	private final Date lastRefreshed;

	/** The utilization of the scheduler. */
	private final double utilization;

	/** Number of queued jobs of live projects. */
	private final int queuedJobCount;

	/** Number of workers executing a job. */
	private final int busyWorkerCount;

	/** Constructor. */
	public SchedulerStatusSummary(SchedulerState state, Set<String> liveProjects) throws TriggerCompilationException {
		// All values are read once when the summary is built. Later changes of the state are not
		// reflected.
		lastRefreshed = state.getLastRefreshed();
		utilization = state.getUtilization();
		// Maintenance jobs are counted too, since getJobQueue always includes them. A trigger that
		// fails to compile makes the constructor throw.
		queuedJobCount = state.getJobQueue(liveProjects).size();
		busyWorkerCount = state.getBusyWorkers().size();
	}

	/** Returns the time of the last refresh of the scheduler. */
	public Date getLastRefreshed() {
		return lastRefreshed;
	}

	/** Returns the utilization of the scheduler (0 to 1). */
	public double getUtilization() {
		return utilization;
	}
}
