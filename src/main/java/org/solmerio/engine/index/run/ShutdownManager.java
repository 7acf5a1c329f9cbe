package org.solmerio.engine.index.run;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.predicate.IPredicate;
import org.solmerio.lib.commons.predicate.PredicateUtils;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Manages application shutdowns. Every critical section of code can use a
 * {@link ShutdownLock} to delay application shutdowns while the section is
 * running.<br>
 * <br>
 * This class also provides the mechanism to add shutdown hooks similar to the
 * default ones in {@link Runtime}. However, a shutdown hook can be registered at any time before
 * the application exits.
 */
public class ShutdownManager implements SignalHandler {

	/** Logger. */
	private static final Logger LOGGER = Logger
			.getLogger(ShutdownManager.class);

	/** The time to stay in no-shutdown regions at most. */
	private static final int MAX_SHUTDOWN_DELAY_MILLIS = 5000;

	/** Delay between checking whether we can shutdown. */
	private static final int SHUTDOWN_WAIT_DELAY_MILLIS = 100;

	/** Singleton instance. */
	private static ShutdownManager instance;

	/** Flag that can only transition from false to true. */
	private boolean shutdownStarted = false;
	
	/** List of shutdown hooks to run before exiting. */
	private final List<Runnable> shutdownHooks = new ArrayList<Runnable>();
	
	/** Locks that currently exist. */
	private final List<WeakReference<ShutdownLock>> shutdownLocks = new ArrayList<WeakReference<ShutdownLock>>();

	/** Singleton constructor. */
	private ShutdownManager() {
		// SIGINT and SIGTERM both lead to shutdown with exit code 0. Registering replaces the
		// JVM's default handling of these signals.
		Signal.handle(new Signal("INT"), this);
		Signal.handle(new Signal("TERM"), this);
	}
	
	/** Returns the singleton instance. */
	public synchronized static ShutdownManager getInstance() {
		if (instance == null) {
			instance = new ShutdownManager();
		}
		return instance;
	}

	/** {@inheritDoc} */
	@Override
	public void handle(Signal signal) {
		shutdown();
	}

	/**
	 * Shuts down the process.
	 */
	public synchronized void shutdown() {
		shutdown(0);
	}

	/** Shuts down the process with the given exit code. */
	public synchronized void shutdown(final int exitCode) {
		// Only the first request counts; the exit code of any later request is ignored.
		if (shutdownStarted) {
			// shutdown was requested multiple times --> ignore later ones
			return;
		}
		shutdownStarted = true;
		LOGGER.info("Shutdown of application requested!");

		// Waiting and exiting run on a new thread, so the caller, possibly the signal handler,
		// returns at once and releases this monitor.
		new Thread() {
			/** {@inheritDoc} */
			@Override
			public void run() {
				waitForShutdownLocks();
				runShutdownHooks();
				System.exit(exitCode);
			}
		}.start();
	}
	
	/**
	 * Waits for all shutdown locks to be released and all processing done
	 * to shut down. Waiting times out after the max shutdown delay.
	 */
	private void waitForShutdownLocks() {
		// The wait is capped at 5000 ms, checking every 100 ms, which is at most about 50 rounds.
		// Hooks run afterwards even if locks are still held.
		long maxTime = System.currentTimeMillis() + MAX_SHUTDOWN_DELAY_MILLIS;
		List<ShutdownLock> remainingLocks = new ArrayList<ShutdownLock>();
		// Only locks inside a no-shutdown region at this moment are waited for. Locks already
		// collected by the garbage collector are skipped.
		synchronized (this) {
			for (WeakReference<ShutdownLock> lockReference : shutdownLocks) {
				ShutdownLock lock = lockReference.get();
				if (lock != null && lock.isInNoShutdownRegion()) {
					remainingLocks.add(lock);
				}
			}
		}
		while (!remainingLocks.isEmpty()
				&& System.currentTimeMillis() < maxTime) {
			ThreadUtils.sleep(SHUTDOWN_WAIT_DELAY_MILLIS);
			remainingLocks = PredicateUtils.obtainContained(remainingLocks,
					new IPredicate<ShutdownLock>() {
						/** {@inheritDoc} */
						@Override
						public boolean isContained(ShutdownLock object) {
							return object.isInNoShutdownRegion();
						}
					});
		}
	}

	/** Run all shutdown hooks in reverse order. */
	private void runShutdownHooks() {
		// The list is reversed in place, so the last registered hook runs first.
		List<Runnable> hooks;
		synchronized (this) {
			Collections.reverse(shutdownHooks);
			hooks = new ArrayList<Runnable>(shutdownHooks);
		}
		for (Runnable shutdownHook : hooks) {
			try {
				shutdownHook.run();
			} catch (Throwable t) {
				LOGGER.error("Error in shutdown hook: " + t.getMessage(), t);
			}
		}
	}
	
	/** Obtains a new shutdown lock. */
	public synchronized ShutdownLock obtainShutdownLock() {
		ShutdownLock lock = new ShutdownLock();
		// only store a weak reference to avoid memory leaks from forgotten locks
		shutdownLocks.add(new WeakReference<ShutdownLock>(lock));
		return lock;
	}

	/** Returns whether a shutdown request has already been received. */
	synchronized boolean isShutdownStarted() {
		return shutdownStarted;
	}

	/** Adds a shutdown hook to be run before exiting the JRE. */
	public synchronized void addShutdownHook(Runnable runnable) {
		shutdownHooks.add(runnable);
	}
}
