/*
 * Exports one CSV row per performance detail entry of every opened performance index, covering
 * state, trigger, worker, start time, duration, storage use, memory and per-section times. Unlike
 * the aggregate export, the project column comes from each detail entry rather than from the index
 * pair. Each value is converted on its own, without ranges. Units are scaled in place:
 * milliseconds become seconds and bytes become megabytes.
 */
package com.melnevo.service.system.performance;

import java.util.Map;

import org.solmerio.engine.index.run.performance.PerformanceDetailEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service for performance data downloadable as CSV.
 */
@ASolmeRioService(id = "performance-details.csv", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Allows downloading the performance details.")
public class PerformanceDetailsDownloadService extends PerformanceDataDownloadServiceBase {

	/** {@inheritDoc} */
	@Override
	protected String createCsvContent() throws StorageException {
		PairList<String, PerformanceIndexBase> performanceIndexes = openPerformanceIndexes();
		StringBuilder builder = new StringBuilder();
		builder.append("Project").append(SEPARATOR);
		builder.append("State").append(SEPARATOR);
		builder.append("Trigger").append(SEPARATOR);
		builder.append("Worker").append(SEPARATOR);
		builder.append("Start (timestamp)").append(SEPARATOR);
		builder.append("Duration (sec)").append(SEPARATOR);
		builder.append("Storage Calls").append(SEPARATOR);
		builder.append("Storage Time (sec)").append(SEPARATOR);
		builder.append("Memory (MB)").append(SEPARATOR);
		builder.append("Section Name").append(SEPARATOR);
		builder.append(" Section Time (sec)").append(SEPARATOR);
		builder.append("\n");
		for (int i = 0; i < performanceIndexes.size(); ++i) {
			for (PerformanceDetailEntry detail : performanceIndexes.getSecond(i).getAllDetails()) {
				// The project name is read from the entry, not from
				// performanceIndexes.getFirst(i), so rows from the maintenance index show whatever
				// project each entry recorded.
				builder.append(detail.getProject()).append(SEPARATOR);
				builder.append(detail.getState()).append(SEPARATOR);
				builder.append(detail.getTrigger()).append(SEPARATOR);
				builder.append(detail.getWorker()).append(SEPARATOR);
				// The start time is written raw, with no unit conversion, unlike the columns after
				// it.
				builder.append(detail.getStartTime()).append(SEPARATOR);
				// Dividing by the double 1000.0 keeps fractions: 2500 ms prints as 2.5 rather than
				// being truncated.
				builder.append(detail.getDurationMillis() / 1000.0).append(SEPARATOR);
				builder.append(detail.getStorageCalls()).append(SEPARATOR);
				builder.append(detail.getStorageTimeMillis() / 1000.0).append(SEPARATOR);
				// Two divisions by 1024.0 turn bytes into megabytes: 3145728 bytes gives 3.0.
				builder.append(detail.getMaxMemoryBytes() / 1024.0 / 1024.0).append(SEPARATOR);
				// Each section adds a name cell and a time cell, so rows with several sections run
				// past the single section column pair of the header, and a row with no sections
				// ends after the memory column.
				for (Map.Entry<String, Long> entry : detail.getSectionTimeMillis().entrySet()) {
					builder.append(entry.getKey()).append(SEPARATOR);
					builder.append(entry.getValue() / 1000.0).append(SEPARATOR);
				}
				builder.append("\n");
			}
		}
		return builder.toString();
	}
}
