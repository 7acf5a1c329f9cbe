package org.solmerio.engine.core.logging.testutils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.core.logging.SolmeRioLoggingEvent;

/**
 * Logger that keeps the messages of at least a minimal level in memory.
 */
public class CollectingLogger implements ISolmeRioLogger {

	/** The minimal level of kept messages. */
	private final ELogLevel minLevel;

	/** The kept events. */
	private final List<SolmeRioLoggingEvent> events = new ArrayList<>();

	/** Constructor. */
	public CollectingLogger(ELogLevel minLevel) {
		this.minLevel = minLevel;
	}

	/** {@inheritDoc} */
	@Override
	public void log(ELogLevel level, Object message) {
		// Delegates so that the synchronized method is the only place events are added.
		log(level, message, null);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void log(ELogLevel level, Object message, Throwable throwable) {
		// Compares by ELogLevel declaration order: a minimum of WARN keeps WARN, ERROR, FATAL and
		// OFF.
		if (level.compareTo(minLevel) >= 0) {
			events.add(new SolmeRioLoggingEvent(null, message, level, throwable));
		}
	}
}
