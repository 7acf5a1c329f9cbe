package com.melnevo.service.audit.latex;

import com.melnevo.service.audit.EAuditExportLanguage;
import com.melnevo.service.audit.EAuditMessageKey;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Class formatting data fields into latex compilable code.
 */
public class StructureMetricAssessmentTableCreator extends LatexTableCreatorBase {

	/** Metric that defines the assessment (e.g. size). */
	private final String assessmentMetric;

	/** String name of the finding group for the assessment metric. */
	private final String findingGroup;

	/**
	 * Initializes a new latex table creator for assessment metric tables.
	 * 
	 * @param mainMetric
	 *            Metric defining the assessment (i.e thresholds).
	 * @param findingGroup
	 *            The group name to identify the findings of the assessment metric.
	 * @param language
	 *            Language which should be used for all text output in latex.
	 * @param mainProjectAccessor
	 *            The main project, used to compute thresholds and for comparison
	 * @param projectDataAccessors
	 *            The projects to compare the main project to
	 */
	public StructureMetricAssessmentTableCreator(ILogger logger, String mainMetric, String findingGroup,
			EAuditExportLanguage language, ProjectDataAccessor mainProjectAccessor,
			ProjectDataAccessor... projectDataAccessors) {
		super(logger, language, mainProjectAccessor, projectDataAccessors);
		assessmentMetric = mainMetric;
		this.findingGroup = findingGroup;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getTableContent() throws InternalServiceException, StorageException {
		// Row order is header, green, yellow, red, then the sum line.
		String result = getColumnHeaders();
		result += getTableContentGreen();
		result += getTableContentYellow();
		result += getTableContentRed();
		result += getTableContentSum();
		return result;
	}

	/**
	 * Returns the frequency and percentage columns of an assessment for the given color as latex string.
	 */
	protected String getAssessmentValuesInDoubleColumn(Assessment assessment, ETrafficLightColor color) {
		// Percentage is frequency over the assessment size; a size of zero gives NaN or infinity.
		return formatDouble(assessment.getColorFrequency(color)) + " & "
				+ getPercentageFromDouble(assessment.getColorFrequency(color) / (double) assessment.getSize());
	}

	/**
	 * Formats the entries of the sum line of the structure metric assessment table.
	 */
	protected String getSumValuesInDoubleColumn(Assessment assessment) {
		// The sum line always shows 100 percent regardless of the color frequencies.
		return " & " + formatDouble(assessment.getSize()) + " & " + formatDouble(100);
	}

	/**
	 * Returns a column for an assessment with minimum and maximum border.
	 */
	protected String getIntervalColumns(ETrafficLightColor color, ProjectDataAccessor projectIndizes)
			throws InternalServiceException, StorageException {

		String result = "";
		// Thresholds are taken from the given accessor's profile, which callers pass as the main
		// project.
		int yellowThreshold = projectIndizes.getAssessmentThresholds(assessmentMetric).getFirst();
		int redThreshold = projectIndizes.getAssessmentThresholds(assessmentMetric).getSecond();
		switch (color) {
		case GREEN:
			// Each color band starts one above the previous threshold: with yellow 30 and red 60,
			// green is 0–30, yellow 31–60 and red 61 up to the project maximum.
			result += "0 & -- & " + yellowThreshold + " & \\green";
			break;

		case YELLOW:
			result += (yellowThreshold + 1) + " & -- & " + redThreshold + " & \\yellow";
			break;

		case RED:
			// The upper bound of the red band is the largest value among findings of the group, or
			// the yellow threshold if there are none.
			result += (redThreshold + 1) + " & -- & " + projectIndizes.getMaxValue(findingGroup, assessmentMetric)
			+ " & \\red";
			break;

		default:
			CCSMAssert.fail("Unknown color: " + color);
			break;
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getLabel() {
		// Only these three metric names are supported; any other fails the assertion here and in
		// getName.
		switch (assessmentMetric) {
		case "File Size Assessment":
			return "tab:file-size";
		case "Method Length Assessment":
			return "tab:method-length";
		case "Nesting Depth Assessment":
			return "tab:nesting-depth";
		default:
			failWithUnsupportedMetricMessage(assessmentMetric);
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getName() {
		switch (assessmentMetric) {
		case "File Size Assessment":
			return getMessage(EAuditMessageKey.FILE_SIZE_METRIC);
		case "Method Length Assessment":
			return getMessage(EAuditMessageKey.METHOD_LENGTH_METRIC);
		case "Nesting Depth Assessment":
			return getMessage(EAuditMessageKey.NESTING_DEPTH_METRIC);
		default:
			failWithUnsupportedMetricMessage(assessmentMetric);
			return null;
		}
	}

	private static void failWithUnsupportedMetricMessage(String assessmentMetric) {
		CCSMAssert.fail("Unsupported assessment metric: " + assessmentMetric);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getColumnDefinition() {
		// Each compared project adds two right-aligned columns, frequency and percentage, after
		// the four interval columns.
		return "\\begin{tabular}{r>{\\hspace{-3pt}}c<{\\hspace{-3pt}}rr"
				+ StringUtils.repeat("rr", projectDataAcessors.length) + "} \\toprule \n";
	}

	/**
	 * Returns the 2 headers of the table, the upper header defining what the columns mean, the lower line defining the
	 * project names.
	 */
	protected String getColumnHeaders() {
		StringBuilder builder = new StringBuilder();
		builder.append("\\multicolumn{4}{l}{\\textit{").append(getName()).append(" [SLOC]}} ")
		.append(StringUtils.repeat("& \\textit{SLOC} & \\textit{SLOC [\\%]} ", projectDataAcessors.length))
		.append("\\\\ \\midrule \n");

		return builder.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getTableColumns() {
		StringBuilder builder = new StringBuilder();
		builder.append(" & & &");
		for (ProjectDataAccessor accessor : projectDataAcessors) {
			builder.append(" & \\multicolumn{2}{l}{\\textbf{" + accessor.getProjectAlias() + "}}");
		}
		builder.append(" \\\\\n");
		return builder.toString();
	}

	/**
	 * Returns the string including latex text for the red line of the structure metric assessment table.
	 * 
	 * @throws InternalServiceException
	 * @throws StorageException
	 */
	protected String getTableContentRed() throws StorageException, InternalServiceException {
		return getTableContentLineForColor(ETrafficLightColor.RED);
	}

	/**
	 * Returns the string including latex text for the yellow line of the structure metric assessment table.
	 * 
	 * @throws StorageException
	 * @throws InternalServiceException
	 */
	protected String getTableContentYellow() throws StorageException, InternalServiceException {
		return getTableContentLineForColor(ETrafficLightColor.YELLOW);
	}

	private String getTableContentLineForColor(ETrafficLightColor color) throws StorageException,
	InternalServiceException {
		String[] assessments = new String[projectDataAcessors.length];
		// A color row is left out entirely only when the main project has the metric enabled and
		// no entity in that color; a disabled main project always shows the row.
		if (isMetricEnabled(mainProjectAccessor)
				&& (mainProjectAccessor.getAssessmentMetricValue(assessmentMetric).getColorFrequency(color) == 0)) {
			return "";
		} else {
			for (int i = 0; i < projectDataAcessors.length; i++) {
				// Each compared project fills its own cell, so a project with the metric disabled
				// shows "disabled" without hiding the row.
				setAssessmentText(color, assessments, i, projectDataAcessors[i]);
			}

			return createTableRow(getLabel(color), assessments);
		}
	}

	private String getLabel(ETrafficLightColor color) throws InternalServiceException, StorageException {
		if (isMetricEnabled(mainProjectAccessor)) {
			return getIntervalColumns(color, mainProjectAccessor);
		}
		// With the metric disabled in the main project there are no thresholds to show.
		return " disabled & -- & disabled & ";
	}

	private void setAssessmentText(ETrafficLightColor color, String[] assessments, int index,
			ProjectDataAccessor accessor) throws InternalServiceException {
		if (isMetricEnabled(accessor)) {
			Assessment assessment = accessor.getAssessmentMetricValue(assessmentMetric);
			assessments[index] = getAssessmentValuesInDoubleColumn(assessment, color);
		} else {
			logMetricDisabledWarning(accessor, assessmentMetric);
			assessments[index] = "disabled & disabled";
		}
	}

	private boolean isMetricEnabled(ProjectDataAccessor accessor) {
		return accessor.isMetricEnabled(findingGroup, assessmentMetric);
	}

	/**
	 * Returns the string including latex text for the green line of the structure metric assessment table.
	 * 
	 * @throws StorageException
	 * @throws InternalServiceException
	 */
	protected String getTableContentGreen() throws StorageException, InternalServiceException {
		return getTableContentLineForColor(ETrafficLightColor.GREEN);
	}

	private String getSumLabel() {
		// The extra closing brace closes the \multicolumn opened in getTableContentSum.
		return "\\textbf{" + getMessage(EAuditMessageKey.STRUCTURE_METRIC_SUM) + "}}";
	}

	/**
	 * Builds the string including latex text for the summary line of the structure metric assessment table.
	 */
	protected String getTableContentSum() throws InternalServiceException {
		StringBuilder builder = new StringBuilder("\\midrule\n\\multicolumn{4}{l}{");
		builder.append(getSumLabel());
		for (ProjectDataAccessor accessor : projectDataAcessors) {
			if (isMetricEnabled(accessor)) {
				builder.append(getSumValuesInDoubleColumn(accessor.getAssessmentMetricValue(assessmentMetric)));
			} else {
				builder.append(" & disabled & disabled");
			}
		}
		builder.append(" \\\\ \\bottomrule \n");
		return builder.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean shouldPrintTableColumns() {
		// The row of project names is printed only when more than one project is compared.
		return projectDataAcessors.length > 1;
	}

}
