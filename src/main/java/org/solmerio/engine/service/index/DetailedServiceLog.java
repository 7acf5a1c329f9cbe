package org.solmerio.engine.service.index;

import java.util.List;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedLogEntryBase;

/** Detailed log of a service call: the messages logged while processing it. */
public class DetailedServiceLog extends DetailedLogEntryBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public DetailedServiceLog(long timestamp, List<LoggingEventTransport> loggingEvents) {
		// Timestamp and recorded events are held by the base class; this type only marks them as a
		// service log.
		super(timestamp, loggingEvents);
	}
}
