package org.solmerio.engine.core.driver.instance;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.solmerio.engine.core.core.IShutdownHook;
import org.solmerio.engine.core.driver.SolmeRioInstrumentation;
import org.solmerio.engine.core.driver.info.BlockInfo;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.SolmeRioLoggingEvent;

/**
 * The environment of a block execution: the executor running the processors, the temporary directory, the shutdown
 * hooks and the log manager. The log manager is an appender added to the root logger that passes the log4j events
 * accepted by the log filter on to the instrumentation; the caller removes it after the execution.
 */
public class ExecutionContext {

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(ExecutionContext.class);

	/** The executed block. */
	private final BlockInfo rootInfo;

	/** The context this one runs within, or null. */
	private final ExecutionContext parentContext;

	/** The instrumentation. */
	private final SolmeRioInstrumentation instrumentation;

	/** The temporary directory. */
	private final File tempDir;

	/** The executor running the processors. */
	private final ExecutorService executor;

	/** The shutdown hooks in the order they run. */
	private final Deque<IShutdownHook> shutdownHooks = new ArrayDeque<>();

	/** The log manager. */
	private final LogManager logManager;

	/**
	 * Constructor; adds the log manager to the root logger.
	 *
	 * @param parentContext
	 *            the context of the enclosing execution, or null.
	 * @param tempDir
	 *            the temporary directory, or null to use that of the parent context.
	 */
	public ExecutionContext(BlockInfo rootInfo, ExecutionContext parentContext, SolmeRioInstrumentation instrumentation,
			File tempDir, ExecutorService executor, Filter logFilter) {
		this.rootInfo = rootInfo;
		this.parentContext = parentContext;
		this.instrumentation = instrumentation;
		this.tempDir = tempDir;
		this.executor = executor;
		// The filter is attached before the appender goes live, so no event is passed on
		// unfiltered.
		this.logManager = new LogManager();
		logManager.addFilter(logFilter);
		// From now on the appender sees events of all loggers until the caller removes it.
		Logger.getRootLogger().addAppender(logManager);
	}

	/** Returns the temporary directory (that of the parent context if none was given). */
	public File getTempDir() {
		// Falls back through the parents; null if neither this context nor any parent has a
		// directory.
		if (tempDir == null && parentContext != null) {
			return parentContext.getTempDir();
		}
		return tempDir;
	}

	/** Returns the executor running the processors. */
	public ExecutorService getExecutor() {
		return executor;
	}

	/** Returns the log manager (an appender of the root logger). */
	public AppenderSkeleton getLogManager() {
		return logManager;
	}

	/** Registers a hook run by {@link #performShutdown()}, before the earlier hooks or after them. */
	public synchronized void registerShutdownHook(IShutdownHook hook, boolean runFirst) {
		if (runFirst) {
			// A runFirst hook goes before all hooks registered so far, so the last runFirst hook
			// registered runs first.
			shutdownHooks.addFirst(hook);
		} else {
			shutdownHooks.addLast(hook);
		}
	}

	/** Waits for the processor tasks to finish and runs the shutdown hooks. */
	public void performShutdown() {
		// No further tasks are accepted; tasks already submitted still finish.
		executor.shutdown();
		try {
			// Waits without limit and logs once per minute. An interrupt ends the wait, but the
			// hooks still run.
			while (!executor.awaitTermination(1, TimeUnit.MINUTES)) {
				LOGGER.info("Waiting for the processors of " + rootInfo + " to finish");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		IShutdownHook hook;
		// Hooks are polled one at a time under the lock, so a running hook may register further
		// hooks and they run too.
		while ((hook = pollShutdownHook()) != null) {
			try {
				hook.performShutdown();
			} catch (RuntimeException e) {
				// A failing hook is logged and the remaining hooks still run; Errors are not
				// caught.
				LOGGER.error("Shutdown hook failed: " + e.getMessage(), e);
			}
		}
	}

	/** Removes and returns the next shutdown hook, or null. */
	private synchronized IShutdownHook pollShutdownHook() {
		return shutdownHooks.pollFirst();
	}

	/** Appender passing the log4j events on to the instrumentation. */
	private class LogManager extends AppenderSkeleton {

		/** {@inheritDoc} */
		@Override
		protected void append(LoggingEvent event) {
			Throwable throwable = null;
			if (event.getThrowableInformation() != null) {
				throwable = event.getThrowableInformation().getThrowable();
			}
			instrumentation.eventLogged(new SolmeRioLoggingEvent(event.getLoggerName(), event.getMessage(),
					toLogLevel(event.getLevel()), throwable));
		}

		/** Returns the log level of the log4j level. */
		private ELogLevel toLogLevel(Level level) {
			// Walks from the last constant down and takes the first level the event reaches, so
			// the constants must be in rising severity. Events below all of them give DEBUG.
			for (int i = ELogLevel.values().length - 1; i >= 0; i--) {
				if (level.isGreaterOrEqual(ELogLevel.values()[i].getLog4jLevel())) {
					return ELogLevel.values()[i];
				}
			}
			return ELogLevel.DEBUG;
		}

		/** {@inheritDoc} */
		@Override
		public void close() {
			// nothing to free
		}

		/** {@inheritDoc} */
		@Override
		public boolean requiresLayout() {
			// Events are passed on unformatted, so no layout is needed.
			return false;
		}
	}
}
