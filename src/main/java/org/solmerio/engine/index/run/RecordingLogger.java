package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Logger that records all messages, so they can be stored in a log index afterwards.
 */
public class RecordingLogger implements ILogger {

	/** The recorded messages. */
	private final List<LoggingEventTransport> messages = new ArrayList<>();

	/** Records a message. */
	private synchronized void record(ELogLevel level, Object message, Throwable throwable) {
		// String.valueOf turns a null message into the text "null" instead of failing.
		String text = String.valueOf(message);
		if (throwable != null) {
			// The stack trace becomes part of the message text on its own line, so the throwable
			// object itself is not kept.
			text += StringUtils.LINE_SEPARATOR + StringUtils.obtainStackTrace(throwable);
		}
		// Each event is stamped with the wall-clock time of recording, not the time it is later
		// stored.
		messages.add(new LoggingEventTransport(StringUtils.EMPTY_STRING, text, level, System.currentTimeMillis()));
	}

	/** Returns the recorded messages. */
	public synchronized List<LoggingEventTransport> getMessages() {
		// A copy is returned, so callers can iterate it while other threads keep logging.
		return new ArrayList<>(messages);
	}

	/** Returns the number of recorded messages of the given level. */
	public synchronized int getMessageCount(ELogLevel level) {
		int count = 0;
		for (LoggingEventTransport message : messages) {
			if (message.getLevel() == level) {
				count++;
			}
		}
		return count;
	}

	/** {@inheritDoc} */
	@Override
	public void debug(Object message) {
		record(ELogLevel.DEBUG, message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void debug(Object message, Throwable throwable) {
		record(ELogLevel.DEBUG, message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void info(Object message) {
		record(ELogLevel.INFO, message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message) {
		record(ELogLevel.WARN, message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message, Throwable throwable) {
		record(ELogLevel.WARN, message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message) {
		record(ELogLevel.ERROR, message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message, Throwable throwable) {
		record(ELogLevel.ERROR, message, throwable);
	}
}
