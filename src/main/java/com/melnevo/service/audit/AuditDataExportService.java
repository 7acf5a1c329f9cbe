/*
 * Builds a CSV export of a project's audit data, with one row per option or metric, each tagged
 * with a quality indicator and an analysis group. process checks the audit license, then
 * initService loads the project data accessor and the embedded analysis profile into fields that
 * getProfileAndMetricsCSV reads, so the two must run in that order. Rows are gathered into a
 * shared list from three sources: fixed general size counts, the options of selected profile
 * groups, and extra clone, exception and comment figures. The list is then sorted and written
 * through Super CSV into one string.
 */
package com.melnevo.service.audit;

import com.melnevo.service.audit.csv.AuditOptionAndMetricDataRow;
import com.melnevo.service.audit.latex.ProjectDataAccessor;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.supercsv.cellprocessor.ConvertNullTo;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvBeanWriter;
import org.supercsv.io.ICsvBeanWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Service to download the audit options and metric data of a project. The
 * resulting data is represented as a CSV file.
 */
@ASolmeRioService(id = "audit-data-export", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A CSV file", description = "Service to download audit result data for export."
		+ "Result data is represented with a CSV file.")
public class AuditDataExportService extends AuditMetricServiceBase {

	public static final String HTTP_REQUEST_PREFIX = "audit-data-export";
	/**
	 * Both General constants label the general size rows, and GENERAL_GROUP also labels the custom
	 * exception row under Exception Handling.
	 */
	private static final String GENERAL_INDICATOR = "General";
	private static final String GENERAL_GROUP = "General";
	private static final String EXCEPTION_HANDLING_QUALITY_INDICATOR = "Exception Handling";
	private static final String EXCEPTION_CATCH_GROUP_NAME = "Catch";
	private static final String EXCEPTION_THROW_GROUP_NAME = "Throw";

	/**
	 * Written in place of a null option value or metric value, and visible to other code in this
	 * package.
	 */
	static final String NO_VALUE = "<no value>";

	/**
	 * HEADER, FIELDS and processors are matched by position, so all three must keep the same
	 * length and column order.
	 */
	private static final String[] HEADER = { "Quality Indicator", "Analysis Group", "Option Name", "Option Value",
			"Metric Value" };
	private static final String[] FIELDS = { "qualityIndicator", "analysisGroup", "optionName", "optionValue",
			"metricValue" };

	/**
	 * Only profile groups whose names exactly match one of these entries, case included, are
	 * exported by addRowsForQualityIndicator, so a group named cloning would be skipped entirely.
	 */
	private static final Set<String> GROUP_NAMES = new HashSet<>();
	static {
		GROUP_NAMES.add("Comment completeness");
		GROUP_NAMES.add("Cloning");
		GROUP_NAMES.add("File Size");
		GROUP_NAMES.add("Method Length");
		GROUP_NAMES.add("Nesting Depth");
	}

	/**
	 * The first three columns must be non-null, or writing throws a SuperCsvException that
	 * createCSV wraps; option and metric values may be null and are written as NO_VALUE.
	 */
	private final CellProcessor[] processors = new CellProcessor[] { new NotNull(), new NotNull(), new NotNull(),
			new ConvertNullTo(NO_VALUE), new ConvertNullTo(NO_VALUE) };

	/**
	 * Per-request state: projectDataAccessor and analysisProfile stay null until initService runs,
	 * and rows is rebuilt by each getProfileAndMetricsCSV call.
	 */
	private ProjectDataAccessor projectDataAccessor;
	private AnalysisProfile analysisProfile;
	private ArrayList<AuditOptionAndMetricDataRow> rows;

	/** {@inheritDoc} **/
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// A missing audit license is reported as a not-found error, so the service behaves as if
		// it were absent.
		if (!LicenseManager.getInstance().isAuditLicensed()) {
			throw new ServiceNotFoundException("Audit support not licensed!");
		}
		initService(getServiceInfo().getProjectName());
		// The CSV text is returned with the plain text MIME type.
		HttpResult httpResult = new HttpResult(EMimeType.PLAIN, getProfileAndMetricsCSV());

		// For a project named shop the download is named shop-audit-data with the csv extension.
		httpResult.addFileDownloadHeader(getServiceInfo().getProjectName() + "-audit-data", "csv");

		return httpResult;
	}

	private void initService(String projectName) throws StorageException {
		projectDataAccessor = getProjectDataAccessor(projectName);
		analysisProfile = getAnalysisProfile(getProjectStorageSystem());
	}

	/**
	 * Returns the analysis profile options and metric values of the project in
	 * CSV format.
	 */
	public String getProfileAndMetricsCSV() throws StorageException, InternalServiceException {
		// A fresh list on each call, so rows from an earlier request are never carried over.
		rows = new ArrayList<>();
		addGeneralProjectMetrics();
		addIndexedMetrics();
		addAdditionalMetrics();
		// Sorting uses the row type's natural ordering, so the order of the add calls above does
		// not decide the output order.
		Collections.sort(rows);
		return createCSV();
	}

	private void addRowFor(String qualityIndicator, String analysisGroup, String optionName, String optionValue,
			Object metricValue) {
		rows.add(new AuditOptionAndMetricDataRow(qualityIndicator, analysisGroup, optionName, optionValue, metricValue));
	}

	private void addRowFor(String qualityIndicator, String analysisGroup, String optionName, Object metricValue) {
		// Rows without an option value carry null there, which the processors write as NO_VALUE.
		rows.add(new AuditOptionAndMetricDataRow(qualityIndicator, analysisGroup, optionName, null, metricValue));
	}

	private void addRowForGeneralMetric(String optionName) throws InternalServiceException, AssertionError {
		Object metricValue = projectDataAccessor.getMetricValue(optionName);
		if (metricValue instanceof Number) {
			// intValue drops any fraction, so a metric of 1234.7 is exported as 1234.
			addRowFor(GENERAL_INDICATOR, GENERAL_GROUP, optionName, ((Number) metricValue).intValue());
		} else {
			// A non-numeric value fails the assertion instead of producing a row.
			CCSMAssert.fail("General metric value has type " + metricValue.getClass()
					+ " instead of the expected type Number.");
		}
	}

	private void addRowForCommentMetric(String optionName, Object metricValue) {
		addRowFor("Documentation", "Comment completeness", optionName, metricValue);
	}

	private void addRowForExceptionMetric(String analysisGroup, String optionName, Object metricValue) {
		addRowFor(EXCEPTION_HANDLING_QUALITY_INDICATOR, analysisGroup, optionName, metricValue);
	}

	private void addRowForCloningMetric(String optionName, Object metricValue) {
		addRowFor("Code Duplication", "Cloning", optionName, metricValue);
	}

	private void addGeneralProjectMetrics() throws InternalServiceException, AssertionError {
		addRowForGeneralMetric("Files");
		addRowForGeneralMetric("Lines of Code");
		addRowForGeneralMetric("Source Lines of Code");
	}

	private void addIndexedMetrics() throws InternalServiceException, AssertionError {
		// Visits every quality indicator of the profile, and the group name filter is applied
		// separately within each one.
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			addRowsForQualityIndicator(qualityIndicator);
		}
	}

	private void addAdditionalMetrics() throws StorageException, AssertionError {
		addAdditionalCloningMetrics();
		addAdditionalExceptionMetrics();
		addAdditionalCommentMetrics();
	}

	private void addAdditionalCommentMetrics() throws StorageException, AssertionError {
		addRowForCommentMetric("Task age median by months", projectDataAccessor.getTaskAgeMedianByMonths());
		addRowForCommentMetric("Mean task age by months", projectDataAccessor.getMeanTaskAgeByMonths());
		addRowForCommentMetric("Copyright Completeness", projectDataAccessor.getNumberOfCopyrightCompletenessFindings());
	}

	private void addAdditionalExceptionMetrics() throws StorageException, AssertionError {
		// Custom exceptions go into the General group, while the other exception rows go into the
		// Catch or Throw group.
		addRowForExceptionMetric(GENERAL_GROUP, "Custom exceptions", projectDataAccessor.getNumberOfCustomExceptions());
		addRowForExceptionMetric(EXCEPTION_CATCH_GROUP_NAME, "Files with high level catch",
				projectDataAccessor.getNumberOfFilesWithHighLevelCatch());
		addRowForExceptionMetric(EXCEPTION_THROW_GROUP_NAME, "Files with high level throws",
				projectDataAccessor.getNumberOfFilesWithHighLevelThrows());
		addRowForExceptionMetric(EXCEPTION_CATCH_GROUP_NAME, "Empty Catch Blocks",
				projectDataAccessor.getNumberOfEmptyCatchBlocks());
	}

	private void addAdditionalCloningMetrics() throws StorageException {
		addRowForCloningMetric("Longest Clone", projectDataAccessor.getLongestCloneMetric());
		addRowForCloningMetric("Most Clone Instances", projectDataAccessor.getMostFrequentCloneMetric());
		addRowForCloningMetric("Clones", projectDataAccessor.getNumberOfClones());
		addRowForCloningMetric("Most frequent clone", projectDataAccessor.getMostFrequentCloneMetric());
	}

	private void addRowsForQualityIndicator(QualityIndicator qualityIndicator)
			throws InternalServiceException, AssertionError {
		for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
			if (GROUP_NAMES.contains(analysisGroup.getName())) {
				addRowsForAnalysisGroup(qualityIndicator, analysisGroup);
			}
		}
	}

	private void addRowsForAnalysisGroup(QualityIndicator qualityIndicator, AnalysisGroup analysisGroup)
			throws InternalServiceException, AssertionError {
		for (String optionName : analysisGroup.getOptionNames()) {
			// Options without a metric in the schema still get a row, with a null metric written
			// as NO_VALUE, so every option of a selected group appears once.
			if (projectDataAccessor.metricSchemaHasValue(optionName)) {
				addRowFor(qualityIndicator.getName(), analysisGroup.getName(), optionName,
						analysisGroup.getOptionValue(optionName), projectDataAccessor.getMetricValue(optionName));
			}
			else {
				addRowFor(qualityIndicator.getName(), analysisGroup.getName(), optionName,
						analysisGroup.getOptionValue(optionName), null);

			}
		}
	}

	private String createCSV() throws InternalServiceException {
		StringWriter stringWriter = new StringWriter();

		// EXCEL_PREFERENCE fixes the quoting, delimiter and line-ending style, and
		// try-with-resources closes the writer before the string is read.
		try (ICsvBeanWriter beanWriter = new CsvBeanWriter(stringWriter, CsvPreference.EXCEL_PREFERENCE);) {
			beanWriter.writeHeader(AuditDataExportService.HEADER);

			for (AuditOptionAndMetricDataRow line : rows) {
				beanWriter.write(line, AuditDataExportService.FIELDS, processors);
			}
		} catch (IOException | SuperCsvException exception) {

			// I/O and Super CSV failures, including a null in a NotNull column, surface as an
			// internal service error.
			throw new InternalServiceException(exception);
		}

		// Read only after the writer is closed, so every written row has reached the buffer.
		return stringWriter.toString();
	}

	/** Loads the analysis profile. */
	private static AnalysisProfile getAnalysisProfile(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// Reads the project configuration from the project's meta index and returns the profile
		// embedded in it.
		@SuppressWarnings("unchecked")
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);

		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		return projectConfiguration.getEmbeddedProfile();
	}
}
