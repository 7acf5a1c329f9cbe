package org.solmerio.lib.commons.concurrent;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Executor service that runs each task directly in the calling thread, so
 * tasks are complete when the submitting method returns.
 */
public class InThreadExecutorService extends AbstractExecutorService {

	/** Whether {@link #shutdown()} was called. */
	private volatile boolean shutdown = false;

	/** {@inheritDoc} */
	@Override
	public void execute(Runnable command) {
		// Once shut down, every later task is rejected; tasks run before execute returns, so none
		// are left pending.
		if (shutdown) {
			throw new RejectedExecutionException("Executor has been shut down");
		}
		// Runs synchronously, so an exception from the command reaches the caller of execute.
		command.run();
	}

	/** {@inheritDoc} */
	@Override
	public void shutdown() {
		shutdown = true;
	}

	/** {@inheritDoc} */
	@Override
	public List<Runnable> shutdownNow() {
		shutdown = true;
		// Tasks are never queued, so there are none to return.
		return Collections.emptyList();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isShutdown() {
		return shutdown;
	}

	/** {@inheritDoc} Tasks never run in the background, so this equals {@link #isShutdown()}. */
	@Override
	public boolean isTerminated() {
		return shutdown;
	}

	/** {@inheritDoc} */
	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) {
		// Returns at once; the timeout is never waited for.
		return shutdown;
	}
}
