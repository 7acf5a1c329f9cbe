package org.solmerio.lib.commons.system;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.TimeUnit;

/** Stop watch that starts on creation and measures until {@link #stop()}. */
public class PerformanceMonitor {

	/** Whether the CPU time of the creating thread is measured instead of wall-clock time. */
	private final boolean threadCpuTime;

	/** The start time in nanoseconds. */
	private final long start;

	/** The measured duration in nanoseconds, or -1 while running. */
	private long duration = -1;

	/** Constructor. */
	private PerformanceMonitor(boolean threadCpuTime) {
		this.threadCpuTime = threadCpuTime;
		// The start is read with the clock chosen in create. With CPU time, now() reads the
		// calling thread, so stop must be called on the creating thread.
		this.start = now();
	}

	/** Creates and starts a monitor that measures wall-clock time. */
	public static PerformanceMonitor create() {
		return create(false);
	}

	/**
	 * Creates and starts a monitor.
	 *
	 * @param threadCpuTime
	 *            if true, the CPU time of the current thread is measured (if
	 *            the JVM supports this), otherwise wall-clock time.
	 */
	public static PerformanceMonitor create(boolean threadCpuTime) {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		// Decided once, so that start and stop read the same clock. Falls back to wall-clock time
		// when CPU time is unsupported.
		return new PerformanceMonitor(threadCpuTime && bean.isCurrentThreadCpuTimeSupported());
	}

	/** Returns the current time in nanoseconds according to the measured clock. */
	private long now() {
		if (threadCpuTime) {
			return ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
		}
		return System.nanoTime();
	}

	/** Stops the monitor (if running) and returns the measured time in milliseconds. */
	public long stop() {
		if (!isStopped()) {
			// Only the first stop records a duration, and later calls return the same value.
			duration = now() - start;
		}
		// Truncates: 1,999,999 ns gives 1 ms.
		return TimeUnit.NANOSECONDS.toMillis(duration);
	}

	/** Returns whether the monitor has been stopped. */
	public boolean isStopped() {
		// -1 marks a running monitor, and a measured duration of 0 counts as stopped.
		return duration >= 0;
	}

	/** Returns the measured (or, while running, the elapsed) time in whole seconds. */
	public long getSeconds() {
		// Truncates to whole seconds.
		return TimeUnit.NANOSECONDS.toSeconds(isStopped() ? duration : now() - start);
	}
}
