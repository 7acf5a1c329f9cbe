package com.melnevo.service.metrics.table;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.metrics.assessment.MetricAssessment;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * converts a directory index entry to a
 * MetricTableEntry, which is a very evaluated presentation of the data with
 * more or less all information that should go into the metric tables.
 */
@ASolmeRioService(id = "metric-table", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "A service which loads entries for tables in the metrics perspective.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricTableEntry>", description = "Returns a list of MetricTableEntries for the given uniform path and its children.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "metrics", description = "A list of metric names that will evaluated and returned. If not set, ALL metrics of the schema are used.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "configurationName", description = "The name of the metric threshold configuration to use.", required = true)})
public class MetricTableService extends ResourceServiceBase {

	/**
	 * Name of the parameter through which a list of metrics can be selected.
	 */
	public static final String CONSIDERED_METRICS_PARAMETER = "metrics";

	/**
	 * Evaluation timestamp.
	 */
	private Date evaluationDate;

	/**
	 * Computation for the metric assessments.
	 */
	private MetricAssessmentComputation assessmentComputation;

	@Override
	protected HttpResult processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws ServiceException, StorageException {
		// Builds the whole table, then serializes it with the query; the recursive flag is not
		// passed on, so the table always covers the path and its direct child entries.
		return serializeObjectToHttp(computeMetricTable(query, uniformPath,
				historyAccessOption), query);
	}

	/**
	 * Computes the info for the metric table for the given query and uniform
	 * path. If the user specified metrics via the "metrics" parameter, only
	 * these are shown. Otherwise all metrics are shown.
	 */
	protected List<MetricTableEntry> computeMetricTable(HttpQuery query,
			String uniformPath, HistoryAccessOption historyAccessOption)
			throws BadRequestException, StorageException {
		String thresholdConfigurationName = getThresholdConfigName(query);
		MetricThresholdConfiguration thresholdConfiguration = loadThresholdConfiguration(
				historyAccessOption, thresholdConfigurationName);

		// Position 0 must hold the requested path: createEntriesForPaths treats index 0 as the
		// root entry and the child paths follow it.
		List<String> allEvaluatedPaths = new ArrayList<String>();
		allEvaluatedPaths.add(uniformPath);
		// Set before the assessment computation is created, so every assessment in this request,
		// including the default ones, shares one evaluation timestamp.
		evaluationDate = DateUtils.getNow();
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);

		// Created once per request and stored in a field;
		// getMetricAssessmentFromThresholdConfiguration relies on this having run first.
		assessmentComputation = new MetricAssessmentComputation(
				thresholdConfigurationName, evaluationDate, getServiceInfo(),
				getServiceInfo().getLogger());

		MetricDirectoryIndex directoryIndex = openMetricDirectoryIndex(
				uniformPath, historyAccessOption);

		MetricDirectoryEntry directValue = directoryIndex.getValue(uniformPath);
		// A path with no directory entry yields a table with only the root row; its assessments
		// then fall back to defaults.
		if (directValue != null) {
			allEvaluatedPaths.addAll(directValue.getChildMetricsMap().keySet());
		}

		return createEntriesForPaths(allEvaluatedPaths, historyAccessOption,
				thresholdConfiguration, schema,
				determineRelevantMetricNames(schema, query), directoryIndex);
	}

	/**
	 * Creates a list of MetricTableEntries for the given list of uniform paths
	 * and metric names.
	 */
	private List<MetricTableEntry> createEntriesForPaths(
			List<String> uniformPaths, HistoryAccessOption historyAccessOption,
			MetricThresholdConfiguration thresholdConfiguration,
			MetricDirectorySchema schema, List<String> metricNames,
			MetricDirectoryIndex directoryIndex) throws StorageException {
		List<MetricTableEntry> result = new ArrayList<>();

		List<String> additionalResourceInfos = getAdditionalFileInfos(
				uniformPaths, historyAccessOption);

		// The index i also selects the matching value in additionalResourceInfos, so both lists
		// must keep the same order and size.
		for (int i = 0; i < uniformPaths.size(); i++) {
			String path = uniformPaths.get(i);
			// first entry is always the root element
			MetricTableEntry tableEntry;

			if (i == 0) {
				tableEntry = createRootMetricTableEntry(path,
						historyAccessOption, schema, metricNames,
						thresholdConfiguration, directoryIndex);
			} else {
				tableEntry = createMetricTableEntry(path, historyAccessOption,
						schema, metricNames, thresholdConfiguration,
						directoryIndex);
			}

			// A null info (no exclusions in the project) compares unequal here, so such entries
			// are marked as not excluded.
			boolean wasContentExcluded = "Content Excluded Resource"
					.equals(additionalResourceInfos.get(i));
			tableEntry.setIsContentExcluded(wasContentExcluded);
			result.add(tableEntry);
		}
		return result;
	}

	/**
	 *
	 * @param uniformPaths
	 *            paths for which the additional infos will be returned
	 * @return the values stored in the {@link ExtendedResourceTypeIndex} for
	 *         the given paths, in the same order. If the index is empty, a list
	 *         of <code>null</code> values of the same size is returned.
	 * @throws StorageException
	 *             if the index can not be opened
	 */
	private List<String> getAdditionalFileInfos(List<String> uniformPaths,
			HistoryAccessOption historyAccessOption) throws StorageException {
		ExtendedResourceTypeIndex extendedResourceIndex = openProjectIndex(
				ExtendedResourceTypeIndex.class, historyAccessOption);

		// Checking for any key first avoids a per-path lookup when the project has no exclusions
		// at all.
		boolean projectHasAnyContentExclusions = !extendedResourceIndex
				.getAllKeys().isEmpty();

		if (projectHasAnyContentExclusions) {
			return extendedResourceIndex.getValues(uniformPaths);
		}

		// The list holds only nulls but has the same size as uniformPaths, so indexing by position
		// in the caller stays valid.
		return Arrays.asList(new String[uniformPaths.size()]);
	}

	/** Returns the name of the threshold configuration to use. */
	private static String getThresholdConfigName(HttpQuery query)
			throws BadRequestException {
		// Rejects the request when the parameter is absent, before its value is read.
		query.requireParameter("configurationName");
		return query.getStringParameter("configurationName");
	}

	/** Loads the threshold configuration with the given name. */
	private MetricThresholdConfiguration loadThresholdConfiguration(
			HistoryAccessOption historyAccessOption,
			String thresholdConfigurationName)
			throws StorageException, BadRequestException {
		MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils
				.loadThresholdConfiguration(thresholdConfigurationName, true,
						info, historyAccessOption, true);

		// An unknown name is reported to the client as a bad request instead of failing later
		// during assessment.
		if (thresholdConfiguration == null) {
			throw new BadRequestException("Threshold Configuration '"
					+ thresholdConfigurationName + "' doesn't exist.");
		}
		return thresholdConfiguration;
	}

	/**
	 * Determines the metrics that are to be computed/provided. In the default
	 * case this will return all metrics defined in the directory schema. Using
	 * the {@value #CONSIDERED_METRICS_PARAMETER} parameter allows to limit this
	 * to a specific set of metrics.
	 */
	private static List<String> determineRelevantMetricNames(
			MetricDirectorySchema schema, HttpQuery query) {
		List<String> passedMetricNames = query
				.getStringListParameter(CONSIDERED_METRICS_PARAMETER);
		// A passed list is used as given, without checking the names against the schema; without
		// the parameter every schema entry is used in schema order.
		if (passedMetricNames != null) {
			return passedMetricNames;
		}
		return CollectionUtils.map(schema.getEntries(), entry ->
				{
					return entry.getName();
				});
	}

	/**
	 * Constructs the entry for the root entry. Handles uniform path
	 * "-architectures-" special.
	 */
	private MetricTableEntry createRootMetricTableEntry(String uniformPath,
			HistoryAccessOption historyAccessOption, MetricDirectorySchema schema,
			List<String> metricNames,
			MetricThresholdConfiguration thresholdConfiguration,
			MetricDirectoryIndex directoryIndex) throws StorageException {
		// For this special root, a project without architecture assessments gets an entry with no
		// metrics instead of default assessments.
		if (uniformPath.equals("-architectures-")
				&& noArchitectureExists(historyAccessOption)) {
			return new MetricTableEntry(uniformPath,
					Collections.emptyList());
		}

		return createMetricTableEntry(uniformPath, historyAccessOption, schema,
				metricNames, thresholdConfiguration, directoryIndex);
	}

	/** Whether no architecture exists. */
	private boolean noArchitectureExists(HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The index existence is checked first so the index is opened only when it is there.
		return !projectIndexExists("architecture-assessment") || openProjectIndex(
				ArchitectureAssessmentIndex.class, historyAccessOption)
				.getAllKeys().isEmpty();
	}

	/**
	 * Creates and fills a {@link MetricTableEntry} instance for the given
	 * parameters.
	 */
	private MetricTableEntry createMetricTableEntry(String uniformPath,
			HistoryAccessOption historyAccessOption, MetricDirectorySchema schema,
			List<String> metricNames,
			MetricThresholdConfiguration thresholdConfiguration,
			MetricDirectoryIndex directoryIndex) throws StorageException {
		List<MetricAssessment> assessments = new ArrayList<MetricAssessment>();
		for (String metricName : metricNames) {
			MetricAssessment metricAssessment = getMetricAssessmentFromThresholdConfiguration(
					uniformPath, historyAccessOption, thresholdConfiguration,
					metricName).orElse(null);
			// An empty result, whether from no matching threshold or a logged failure, falls back
			// to a default assessment, so every requested metric gets exactly one assessment in
			// request order.
			if (metricAssessment == null) {
				metricAssessment = getDefaultMetricAssessment(uniformPath,
						schema, directoryIndex, metricName);
			}
			assessments.add(metricAssessment);
		}

		return new MetricTableEntry(uniformPath, assessments);
	}

	/**
	 * Create an assessment using the default metric value from
	 * {@link MetricValueType}
	 */
	private MetricAssessment getDefaultMetricAssessment(String uniformPath,
			MetricDirectorySchema schema, MetricDirectoryIndex directoryIndex,
			String metricName) throws StorageException {
		int valuePosition = schema.getValuePosition(metricName);
		MetricDirectoryEntry metricEntry = directoryIndex.getValue(uniformPath);
		MetricDirectorySchemaEntry entry = schema.getEntry(valuePosition);
		// The type's default value stands in when the path has no directory entry or no value at
		// this position.
		Object value = entry.getValueType().getDefaultValue();
		if (metricEntry != null) {
			value = metricEntry.getValueOrDefault(valuePosition, value);
		}

		// The default assessment has UNKNOWN color, zero value for the assessment, trend NA and a
		// threshold with both bounds at 0.
		return new MetricAssessment(entry,
				MetricValueBase.create(entry, Optional.of(value)),
				ETrafficLightColor.UNKNOWN, 0d, ETrend.NA, "-",
				new EvaluatedMetricThreshold(new MetricThreshold(metricName),
						evaluationDate, 0d, 0d));
	}

	/**
	 * Returns a correct assessment using the assessment from the threshold
	 * configuration.
	 */
	private Optional<MetricAssessment> getMetricAssessmentFromThresholdConfiguration(
			String uniformPath, HistoryAccessOption historyAccessOption,
			MetricThresholdConfiguration thresholdConfiguration,
			String metricName) throws StorageException {
		try {
			Optional<MetricThresholdIdentifier> thresholdIdentifier = MetricThresholdSelectionUtils
					.findBestMatchingThresholdInConfiguration(
							thresholdConfiguration, metricName, uniformPath);
			if (!thresholdIdentifier.isPresent()) {
				return Optional.empty();
			}
			return assessmentComputation.computeSingleAssessment(uniformPath,
					thresholdIdentifier.get(), historyAccessOption);
		} catch (MetricThresholdConfigurationException e) {
			getLogger().error(
					"Error during search for best threshold: " + e.getMessage(),
					e);
		} catch (BadRequestException e) {
			getLogger().error(
					"Evaluation of threshold failed: " + e.getMessage(), e);
		}

		return Optional.empty();
	}

	/**
	 * A helper class to send information about paths and its metrics to the
	 * client.
	 */
	protected static final class MetricTableEntry {

		/** The uniform path of the entry. */
		public final String path;

		/** The assessments of the entry. */
		public final List<MetricAssessment> metrics;

		/**
		 * This property is set to true if the uniform path does not have valid
		 * metrics assessments because the file is excluded from the content
		 * analysis.
		 */
		public boolean isContentExcluded;

		/** Constructor. */
		public MetricTableEntry(String uniformPath,
				List<MetricAssessment> values) {
			path = uniformPath;
			metrics = values;
		}

		/**
		 * @param wasExcluded <code>true</code> if the entry should be marked as excluded from the content analysis.
		 */
		protected void setIsContentExcluded(boolean wasExcluded) {
			// Set after construction because exclusion comes from a separate index lookup.
			isContentExcluded = wasExcluded;

		}
	}
}
