package org.solmerio.engine.index.run;

/**
 * Marks regions in which the process may not be shut down. Obtained from {@link ShutdownManager}, which waits for all
 * locks to leave their regions before shutting down. Regions may be nested.
 */
public class ShutdownLock {

	/** The nesting depth of no-shutdown regions. */
	private int depth = 0;

	/** Constructor. Use {@link ShutdownManager#obtainShutdownLock()}. */
	/* package */ ShutdownLock() {
	}

	/**
	 * Enters a no-shutdown region. Returns false (and does not enter) if a shutdown has already started; then the caller
	 * must not do the protected work and must not call {@link #exitNoShutdownRegion()}.
	 */
	public boolean enterNoShutdownRegion() {
		ShutdownManager manager = ShutdownManager.getInstance();
		// The flag is checked and the depth raised under the manager's monitor, so no region
		// starts once shutdown has begun. The lock order, manager and then this lock, matches
		// waitForShutdownLocks.
		synchronized (manager) {
			if (manager.isShutdownStarted()) {
				return false;
			}
			synchronized (this) {
				depth++;
			}
			return true;
		}
	}

	/** Leaves a no-shutdown region. */
	public synchronized void exitNoShutdownRegion() {
		// Extra calls are ignored, so the depth never drops below 0.
		if (depth > 0) {
			depth--;
		}
	}

	/** Returns whether the lock is currently in a no-shutdown region. */
	public synchronized boolean isInNoShutdownRegion() {
		return depth > 0;
	}
}
