/*
 * Lists as CSV every recorded analysis-state change of each opened performance index, one row per
 * project and state. It reuses the indexes opened by the base class and writes the raw timestamp
 * next to a UI-formatted date built from the same value.
 */
package com.melnevo.service.system.performance;

import java.util.Map;

import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Service for performance data downloadable as CSV.
 */
@ASolmeRioService(id = "performance-state-changes.csv", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Allows downloading timing of analysis state changes.")
public class PerformanceAnalysisStateDownloadService extends PerformanceDataDownloadServiceBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String createCsvContent() throws StorageException {
		// The maintenance pseudo-project is the first pair in this list, so its state changes lead
		// the output.
		PairList<String, PerformanceIndexBase> performanceIndexes = openPerformanceIndexes();
		StringBuilder builder = new StringBuilder();
		builder.append("Project").append(SEPARATOR);
		builder.append("State").append(SEPARATOR);
		builder.append("Timestamp").append(SEPARATOR);
		// The header ends without a trailing separator, while every data row ends with one after
		// the readable time, so each row has one more, empty, cell than the header.
		builder.append("Readable Time");
		builder.append("\n");
		for (int i = 0; i < performanceIndexes.size(); ++i) {
			for (Map.Entry<EAnalysisState, Long> entry : performanceIndexes.getSecond(i).getStateChangeTimestamps()
					.entrySet()) {
				builder.append(performanceIndexes.getFirst(i)).append(SEPARATOR);
				builder.append(entry.getKey()).append(SEPARATOR);
				// The raw value is written unchanged, and the next column formats that same value
				// for reading.
				builder.append(entry.getValue()).append(SEPARATOR);
				builder.append(DateUtils.getUiFormattedDateString(entry.getValue())).append(SEPARATOR);
				builder.append("\n");
			}
		}
		return builder.toString();
	}
}
