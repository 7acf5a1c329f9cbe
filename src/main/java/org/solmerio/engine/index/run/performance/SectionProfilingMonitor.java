package org.solmerio.engine.index.run.performance;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.core.core.IProfilingMonitor;

/**
 * Profiling monitor that sums up the time spent in named sections. A section may be entered several times; nested
 * entries of the same section are counted once.
 */
public class SectionProfilingMonitor implements IProfilingMonitor {

	/** Summed time per section, in order of first use. */
	private final Map<String, Long> sectionTimeMillis = new LinkedHashMap<>();

	/** Start time of the currently open sections. */
	private final Map<String, Long> startTimes = new HashMap<>();

	/** Nesting depth of the currently open sections. */
	private final Map<String, Integer> depths = new HashMap<>();

	/** {@inheritDoc} */
	@Override
	public synchronized void startProfiling(String section) {
		// Only the outermost entry records a start time, so nested entries of a section are
		// counted once.
		int depth = depths.getOrDefault(section, 0);
		if (depth == 0) {
			startTimes.put(section, System.currentTimeMillis());
		}
		depths.put(section, depth + 1);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void stopProfiling(String section) {
		int depth = depths.getOrDefault(section, 0);
		// A stop without a matching start is ignored and never drives the depth below zero.
		if (depth == 0) {
			return;
		}
		depths.put(section, depth - 1);
		// Example: an outer start at 100, a nested start and stop, then the outer stop at 250 adds
		// 150 ms once.
		if (depth == 1) {
			long duration = System.currentTimeMillis() - startTimes.remove(section);
			sectionTimeMillis.merge(section, duration, Long::sum);
		}
	}

	/** Adds the summed section times to the performance entry. */
	public synchronized void appendToEntry(PerformanceDetailEntry entry) {
		for (Map.Entry<String, Long> sectionTime : sectionTimeMillis.entrySet()) {
			entry.addSectionTime(sectionTime.getKey(), sectionTime.getValue());
		}
	}
}
