package org.solmerio.engine.index.run.performance;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Contains details about the performance data of an analysis.
 */
public class PerformanceDetailEntry implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The reached state this performance data is for. */
	private final EAnalysisState state;

	/** The trigger this performance data is for. */
	private final String trigger;

	/** The project this performance data is for. */
	private final String project;

	/** The worker that executed the analysis. */
	private final String worker;

	/** Commit descriptor of the scheduling commit. */
	private final CommitDescriptor schedulingCommit;

	/** Start time of this specific execution. */
	private final long startTime;

	/** Duration of this specific execution in milliseconds. */
	private final long durationMillis;

	/** Maximum memory usage during this specific execution in bytes. */
	private final long maxMemoryBytes;

	/** Number of storage calls made after entering this state. */
	private final long storageCalls;

	/** Total time spent in storage calls after entering this state. */
	private final long storageTimeMillis;

	/**
	 * Optional map of section-specific execution times in milliseconds. The map
	 * uses section names as keys and execution times in milliseconds as values.
	 * This allows storing detailed performance breakdowns for different parts
	 * of an analysis.
	 */
	private LinkedHashMap<String, Long> sectionTimeMillis;

	/** Creates a new performance data entry. */
	public PerformanceDetailEntry(EAnalysisState state, String trigger, String project, String worker,
			CommitDescriptor schedulingCommit, long startTime,
			long durationMillis, long maxMemoryBytes, long storageCalls, long storageTimeMillis) {
		this.state = state;
		this.trigger = trigger;
		this.project = project;
		this.worker = worker;
		this.schedulingCommit = schedulingCommit;
		this.startTime = startTime;
		this.durationMillis = durationMillis;
		this.maxMemoryBytes = maxMemoryBytes;
		this.storageCalls = storageCalls;
		this.storageTimeMillis = storageTimeMillis;
	}

	/** Returns the reached state this performance data is for. */
	public EAnalysisState getState() {
		return state;
	}

	/** Returns the trigger this performance data is for. */
	public String getTrigger() {
		return trigger;
	}

	/** Returns the project this performance data is for. */
	public String getProject() {
		return project;
	}

	/** Returns the worker that executed the analysis. */
	public String getWorker() {
		return worker;
	}

	/** Returns the commit descriptor of the scheduling commit. */
	public CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/** Returns start time of this specific execution. */
	public long getStartTime() {
		return startTime;
	}

	/** Returns duration of this specific execution in milliseconds. */
	public long getDurationMillis() {
		return durationMillis;
	}

	/** Returns maximum memory usage during this specific execution in bytes. */
	public long getMaxMemoryBytes() {
		return maxMemoryBytes;
	}

	/** Returns number of storage calls after entering this state. */
	public long getStorageCalls() {
		return storageCalls;
	}

	/** Returns total time spent in storage operations after entering this state. */
	public long getStorageTimeMillis() {
		return storageTimeMillis;
	}

	/**
	 * Returns optional section-specific execution times in milliseconds. The
	 * map uses section names as keys and execution times in milliseconds as
	 * values. Returns an empty map, if there are no section times.
	 */
	public Map<String, Long> getSectionTimeMillis() {
		// The map is created only when the first section time is added, so entries that have no
		// sections store null and the caller gets an empty, unmodifiable map instead.
		if (sectionTimeMillis == null) {
			return Collections.emptyMap();
		}
		return sectionTimeMillis;
	}

	/** Adds a section time entry to the performance data. */
	public void addSectionTime(String sectionName, long millis) {
		if (sectionTimeMillis == null) {
			sectionTimeMillis = new LinkedHashMap<String, Long>();
		}
		// Adding the same section name again overwrites its earlier time rather than adding to it,
		// and the map keeps the order in which sections were first added.
		sectionTimeMillis.put(sectionName, millis);
	}
}
