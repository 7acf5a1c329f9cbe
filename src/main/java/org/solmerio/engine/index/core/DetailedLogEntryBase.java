package org.solmerio.engine.index.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.logging.LoggingEventTransport;

/**
 * Base class of detailed log entries stored in a {@link LogIndexBase}. A detailed entry shares its timestamp with the
 * short entry it belongs to and holds the logged events.
 */
public abstract class DetailedLogEntryBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The timestamp (key) of the entry. */
	private long timestamp;

	/** The logged events. */
	private final ArrayList<LoggingEventTransport> loggingEvents;

	/** Constructor. */
	protected DetailedLogEntryBase(long timestamp, List<LoggingEventTransport> loggingEvents) {
		this.timestamp = timestamp;
		// The list is copied, so later changes to the caller's list do not reach the entry. A null
		// list throws NullPointerException here.
		this.loggingEvents = new ArrayList<>(loggingEvents);
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Sets the timestamp. */
	public void setTimestamp(long timestamp) {
		// LogIndexBase.insertLog overwrites this with the short entry's adjusted timestamp, so a
		// value set by the caller is not kept.
		this.timestamp = timestamp;
	}

	/** Returns the logged events. */
	public List<LoggingEventTransport> getLoggingEvents() {
		// This returns the internal list itself, so changes made through it change the entry.
		return loggingEvents;
	}
}
