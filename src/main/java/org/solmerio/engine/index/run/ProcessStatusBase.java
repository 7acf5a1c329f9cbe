package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.Date;

/**
 * Base class of the published status of a process (scheduler, worker). Keeps the time of the last refresh and measures
 * the utilization, i.e. the share of busy time over the recent past.
 */
public abstract class ProcessStatusBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Length of the time window the utilization is measured for. Older times are faded out by halving. */
	private static final long WINDOW_MILLIS = 60_000;

	/** The time of the last refresh. */
	private Date lastRefreshed = new Date();

	/** Busy time within the window. */
	private long busyTimeMillis = 0;

	/** Waiting time within the window. */
	private long waitingTimeMillis = 0;

	/** Start of the current phase. */
	private long phaseStart = System.currentTimeMillis();

	/** Whether the current phase is busy. */
	private boolean busy = false;

	/** Returns the time of the last refresh. */
	public Date getLastRefreshed() {
		return lastRefreshed;
	}

	/** Sets the time of the last refresh to now and accounts the time of the current phase so far. */
	public synchronized void updateLastRefreshed() {
		lastRefreshed = new Date();
		endPhase();
	}

	/** Starts a busy phase (ends the current phase). */
	public synchronized void beginBusyPhase() {
		endPhase();
		busy = true;
	}

	/** Starts a waiting phase (ends the current phase). */
	public synchronized void beginWaitingPhase() {
		endPhase();
		busy = false;
	}

	/** Accounts the time of the current phase. */
	private void endPhase() {
		long now = System.currentTimeMillis();
		// The duration is clamped to zero so that a clock set backwards never subtracts time.
		long duration = Math.max(0, now - phaseStart);
		phaseStart = now;
		if (busy) {
			busyTimeMillis += duration;
		} else {
			waitingTimeMillis += duration;
		}
		// Halving both sums keeps their ratio, up to integer rounding. For example, 40000 busy and
		// 30000 waiting make 70000, which exceeds the 60000 window, and become 20000 and 15000.
		while (busyTimeMillis + waitingTimeMillis > WINDOW_MILLIS) {
			busyTimeMillis /= 2;
			waitingTimeMillis /= 2;
		}
	}

	/** Returns the busy time within the recent time window (as of the last refresh or phase change). */
	public synchronized long getBusyTimeMillis() {
		return busyTimeMillis;
	}

	/** Returns the share of busy time (0 to 1) within the recent time window (as of the last refresh or phase change). */
	public synchronized double getUtilization() {
		long total = busyTimeMillis + waitingTimeMillis;
		// Before any phase has taken time, utilization is reported as 0 instead of dividing by
		// zero.
		if (total == 0) {
			return 0;
		}
		return busyTimeMillis / (double) total;
	}
}
