package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.logging.LoggingEventTransport;

/**
 * Detailed log of a worker job: the logged events, the number of processors per final state and (optionally) the input
 * deltas of the job.
 */
public class DetailedWorkerLog extends DetailedLogEntryBase {

	private static final long serialVersionUID = 1L;

	/** Number of processors per state. */
	private final EnumMap<EInstanceState, Integer> processorStateDistribution;

	/** The input deltas of the job (may be null). */
	private final ArrayList<KeyDelta> inputDeltas;

	/** Constructor. The input deltas may be null. */
	public DetailedWorkerLog(long timestamp, List<LoggingEventTransport> loggingEvents,
			Map<EInstanceState, Integer> processorStateDistribution, List<KeyDelta> inputDeltas) {
		super(timestamp, loggingEvents);
		// The map is filled with putAll because the EnumMap copy constructor throws on an empty
		// map that is not an EnumMap. A null map throws NullPointerException at putAll.
		this.processorStateDistribution = new EnumMap<>(EInstanceState.class);
		this.processorStateDistribution.putAll(processorStateDistribution);
		// Null stays null instead of becoming an empty list, so "no deltas given" stays distinct
		// from "no input deltas".
		if (inputDeltas == null) {
			this.inputDeltas = null;
		} else {
			this.inputDeltas = new ArrayList<>(inputDeltas);
		}
	}
}
