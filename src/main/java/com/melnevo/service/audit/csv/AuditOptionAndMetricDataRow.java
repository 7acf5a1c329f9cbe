package com.melnevo.service.audit.csv;

import java.util.Comparator;

/**
 * One row of the audit data CSV export: an option (or general metric) of an analysis group of a quality indicator
 * with its value and the corresponding metric value. Read as a bean by the CSV writer.
 */
public class AuditOptionAndMetricDataRow implements Comparable<AuditOptionAndMetricDataRow> {

	/** Orders rows by quality indicator, analysis group and option name. */
	private static final Comparator<AuditOptionAndMetricDataRow> ORDER = Comparator
			.comparing(AuditOptionAndMetricDataRow::getQualityIndicator, Comparator.nullsFirst(String::compareTo))
			.thenComparing(AuditOptionAndMetricDataRow::getAnalysisGroup, Comparator.nullsFirst(String::compareTo))
			.thenComparing(AuditOptionAndMetricDataRow::getOptionName, Comparator.nullsFirst(String::compareTo));

	/** The quality indicator. */
	private final String qualityIndicator;

	/** The analysis group. */
	private final String analysisGroup;

	/** The option name. */
	private final String optionName;

	/** The option value; may be null. */
	private final String optionValue;

	/** The metric value; may be null. */
	private final Object metricValue;

	/** Constructor. */
	public AuditOptionAndMetricDataRow(String qualityIndicator, String analysisGroup, String optionName,
			String optionValue, Object metricValue) {
		// The option and metric values may be null. The three key fields may be null too; the
		// ordering places null first.
		this.qualityIndicator = qualityIndicator;
		this.analysisGroup = analysisGroup;
		this.optionName = optionName;
		this.optionValue = optionValue;
		this.metricValue = metricValue;
	}

	/** Returns the quality indicator. */
	public String getQualityIndicator() {
		return qualityIndicator;
	}

	/** Returns the analysis group. */
	public String getAnalysisGroup() {
		return analysisGroup;
	}

	/** Returns the option name. */
	public String getOptionName() {
		return optionName;
	}

	/** Returns the option value. */
	public String getOptionValue() {
		return optionValue;
	}

	/** Returns the metric value. */
	public Object getMetricValue() {
		return metricValue;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(AuditOptionAndMetricDataRow other) {
		// Rows are compared by quality indicator, then analysis group, then option name, with null
		// lowest at each level. Rows equal in these three compare as 0 even if their values
		// differ, so a sorted set keeps only one of them.
		return ORDER.compare(this, other);
	}
}
