/*
 * Writes one semicolon-separated CSV row per performance aggregate of every opened performance
 * index, summarizing run counts, durations, storage use, memory and per-section times. The
 * instance method only hands the indexes opened by the base class to the static builder, which can
 * also be called directly with any list of name/index pairs. For each long range, one helper
 * writes four column titles and another writes the sum, average, minimum and maximum, each scaled
 * by a divider. A row can hold more cells than the header, since every section of an aggregate
 * adds its own name and four range cells.
 */
package com.melnevo.service.system.performance;

import java.util.Map;

import org.solmerio.engine.index.run.performance.PerformanceAggregateEntry;
import org.solmerio.engine.index.run.performance.PerformanceAggregateEntry.LongRange;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service for aggregated performance data downloadable as CSV.
 */
@ASolmeRioService(id = "performance-aggregate.csv", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Allows downloading the performance aggregate data.")
public class PerformanceAggregateDownloadService extends PerformanceDataDownloadServiceBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String createCsvContent() throws StorageException {
		return createCsvContent(openPerformanceIndexes());
	}

	/** Creates CSV content for the passed indexes. */
	public static String createCsvContent(
			PairList<String, PerformanceIndexBase> performanceIndexes) throws StorageException {
		StringBuilder builder = new StringBuilder();
		builder.append("Project").append(SEPARATOR);
		builder.append("State").append(SEPARATOR);
		builder.append("Trigger").append(SEPARATOR);
		builder.append("Count").append(SEPARATOR);
		// Each range header adds four titled columns, so the full header has 4 plain + 16 range +
		// 1 section name + 4 section range = 25 cells, each followed by a separator.
		appendLongRangeHeader(builder, "Duration (sec)");
		appendLongRangeHeader(builder, "Storage Calls");
		appendLongRangeHeader(builder, "Storage Time (sec)");
		appendLongRangeHeader(builder, "Memory (MB)");
		builder.append("Section Name").append(SEPARATOR);
		appendLongRangeHeader(builder, "Section Time (sec)");
		builder.append("\n");
		// The first value of each pair fills the Project column of every row produced from the
		// second value's aggregates.
		for (int i = 0; i < performanceIndexes.size(); ++i) {
			for (PerformanceAggregateEntry aggregate : performanceIndexes.getSecond(i).getAllAggregates()) {
				builder.append(performanceIndexes.getFirst(i)).append(SEPARATOR);
				builder.append(aggregate.getState()).append(SEPARATOR);
				builder.append(aggregate.getTrigger()).append(SEPARATOR);
				// The execution count is passed to every range so that each average divides its
				// own sum by the number of runs.
				long count = aggregate.getExecutionCount();
				builder.append(count).append(SEPARATOR);
				// Dividers convert units: 1000 turns milliseconds into seconds, 1024 * 1024 =
				// 1048576 turns bytes into megabytes, and 1 leaves storage calls unchanged.
				appendLongRange(builder, aggregate.getDurationMillis(), count, 1000);
				appendLongRange(builder, aggregate.getStorageCalls(), count, 1);
				appendLongRange(builder, aggregate.getStorageTimeMillis(), count, 1000);
				appendLongRange(builder, aggregate.getMaxMemoryBytes(), count, 1024 * 1024);
				// Each section appends a name and four range cells, so an aggregate with two
				// sections fills the single section group of the header and adds five unlabeled
				// cells after it.
				for (Map.Entry<String, LongRange> entry : aggregate.getSectionTimeMillis().entrySet()) {
					builder.append(entry.getKey()).append(SEPARATOR);
					appendLongRange(builder, entry.getValue(), count, 1000);
				}
				builder.append("\n");
			}
		}
		return builder.toString();
	}

	/** Appends the header columns for a long range. */
	private static void appendLongRangeHeader(StringBuilder builder, String name) {
		builder.append("Sum: " + name).append(SEPARATOR);
		builder.append("Avg: " + name).append(SEPARATOR);
		builder.append("Min: " + name).append(SEPARATOR);
		builder.append("Max: " + name).append(SEPARATOR);
	}

	/** Appends a long range to the builder. */
	private static void appendLongRange(StringBuilder builder, LongRange range, long count, double divider) {
		// The divider is a double, so the division is floating-point: for example, a sum of 4500
		// ms with a divider of 1000 prints 4.5.
		builder.append(range.getSum() / divider).append(SEPARATOR);
		// A zero count has no meaningful average, so a dash fills the average column instead.
		if (count == 0) {
			builder.append("-").append(SEPARATOR);
		} else {
			// The sum is divided by the count first and then by the divider: 9000 ms over a count
			// of 4 gives 2250, then 2.25 seconds.
			builder.append(range.getSum() / count / divider).append(SEPARATOR);
		}
		builder.append(range.getMin() / divider).append(SEPARATOR);
		builder.append(range.getMax() / divider).append(SEPARATOR);
	}
}
