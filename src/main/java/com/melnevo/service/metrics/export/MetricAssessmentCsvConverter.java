package com.melnevo.service.metrics.export;

import com.melnevo.service.metrics.assessment.GroupAssessment;
import com.melnevo.service.metrics.assessment.MetricAssessment;

import java.io.IOException;
import java.util.List;

import org.supercsv.io.CsvListWriter;

/** Writes a metric assessment as CSV: one line per metric with its group, value and rating. */
public class MetricAssessmentCsvConverter {

	/** The assessed groups. */
	private final List<GroupAssessment> groupAssessments;

	/** Constructor. */
	public MetricAssessmentCsvConverter(List<GroupAssessment> groupAssessments) {
		this.groupAssessments = groupAssessments;
	}

	/** Writes the header and one line per assessed metric. */
	public void createCsvData(CsvListWriter writer) throws IOException {
		// The header is written once, even when there are no groups.
		writer.writeHeader("Group", "Metric", "Value", "Rating");
		for (GroupAssessment group : groupAssessments) {
			for (MetricAssessment metric : group.getMetrics()) {
				String value = metric.getFormattedTextValue();
				// A missing formatted value becomes an empty cell, so every row keeps four
				// columns.
				if (value == null) {
					value = "";
				}
				// The rating is written through String.valueOf, so a null rating appears as the
				// text "null".
				writer.write(group.getName(), metric.getDisplayName(), value, String.valueOf(metric.getRating()));
			}
		}
	}
}
