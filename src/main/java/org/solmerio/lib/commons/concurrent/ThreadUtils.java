package org.solmerio.lib.commons.concurrent;

/** Static helper methods for threads. */
public final class ThreadUtils {

	/** No instances. */
	private ThreadUtils() {
		// utility class
	}

	/**
	 * Sleeps for the given time. An interrupt ends the sleep early and is
	 * consumed (the interrupt flag is not set again), so it can be used to wake
	 * a sleeping thread.
	 */
	public static void sleep(long millis) {
		try {
			// Callers cannot tell whether the full time passed or an interrupt ended the sleep.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// woken up early; nothing to do
		}
	}
}
