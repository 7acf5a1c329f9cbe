package com.melnevo.service.audit;

/**
 * The tables that can be exported for audits: the structure metric assessments, each given by its assessment
 * metric and the analysis group whose findings and thresholds define it.
 */
public enum EAuditExportTable {

	/** File size assessment. */
	FILE_SIZE("File Size Assessment", "File Size"),

	/** Method length assessment. */
	METHOD_LENGTH("Method Length Assessment", "Method Length"),

	/** Nesting depth assessment. */
	NESTING_DEPTH("Nesting Depth Assessment", "Nesting Depth");

	/** The assessment metric. */
	private final String assessmentMetric;

	/** The analysis (findings) group of the metric. */
	private final String findingGroup;

	/** Constructor. */
	EAuditExportTable(String assessmentMetric, String findingGroup) {
		// Each assessment metric name contains its finding group name, for example "File Size
		// Assessment" and "File Size". The threshold lookup finds the analysis group by this
		// substring, so both names must change together.
		this.assessmentMetric = assessmentMetric;
		this.findingGroup = findingGroup;
	}

	/** Returns the assessment metric. */
	public String getAssessmentMetric() {
		// Constant names are what the tableTypes parameter accepts, ignoring case, so renaming a
		// constant changes the accepted request values.
		return assessmentMetric;
	}

	/** Returns the analysis (findings) group of the metric. */
	public String getFindingGroup() {
		return findingGroup;
	}
}
