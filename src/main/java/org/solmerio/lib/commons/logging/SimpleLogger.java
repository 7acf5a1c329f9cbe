package org.solmerio.lib.commons.logging;

import java.io.PrintStream;

/**
 * Logger that writes all messages to the console: warnings and errors to
 * {@link System#err}, the rest to {@link System#out}. Subclasses may redirect
 * the output by overriding {@link #log(String, Object, Throwable)}.
 */
public class SimpleLogger implements ILogger {

	/** {@inheritDoc} */
	@Override
	public void debug(Object message) {
		log("DEBUG", message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void debug(Object message, Throwable throwable) {
		log("DEBUG", message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void info(Object message) {
		log("INFO", message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message) {
		log("WARN", message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message, Throwable throwable) {
		log("WARN", message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message) {
		log("ERROR", message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message, Throwable throwable) {
		log("ERROR", message, throwable);
	}

	/**
	 * Writes a message with the level prefix; the throwable may be
	 * <code>null</code>.
	 */
	protected void log(String prefix, Object message, Throwable throwable) {
		// The stream is chosen by the exact prefix text. Overrides or new levels using other
		// prefixes end up on System.out.
		PrintStream stream = prefix.equals("WARN") || prefix.equals("ERROR") ? System.err : System.out;
		stream.println(prefix + ": " + message);
		if (throwable != null) {
			// The stack trace goes to the same stream, so it directly follows its message.
			throwable.printStackTrace(stream);
		}
	}
}
