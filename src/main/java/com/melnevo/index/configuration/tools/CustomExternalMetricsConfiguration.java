package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.external.metrics.ExternalMetricsSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Configures metrics from uploaded custom-external-metrics metrics
 */
public class CustomExternalMetricsConfiguration extends ToolConfigurationBase {
	/** category name */
	public static final String CUSTOM_EXTERNAL_METRICS_CATEGORY = "Custom External Metrics";

	/** file where custom external metrics are read from and stored to */
	public static final String CUSTOM_METRICS_FILE = "custom-external-metrics/metric-entries.json";
	/** Name of the quality indicator that custom metrics are assigned to */
	public static final String CUSTOM_METRICS_QUALITY_INDICATOR = "Custom Metrics";

	/** Active custom metric entries */
	private MetricSchemaChangeEntry[] entries;

	/** Metric descriptors registered for the custom metric entries, keyed by metric id */
	private final Map<String, MetricDescriptor> descriptorsByMetricId = new HashMap<>();

	/** Constructor. */
	public CustomExternalMetricsConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.CUSTOM_METRICS, CUSTOM_EXTERNAL_METRICS_CATEGORY, null);

		try {
			// Entries are loaded once at construction; later changes to the metrics file are not
			// seen by this instance.
			entries = getCustomExternalMetrics();
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Returns the path to the file storing the custom external metrics. Contains a
	 * json formatted list of {@link MetricSchemaChangeEntry}.
	 */
	public static File getCustomExternalMetricsFile() {
		return new File(FileSystemUtils.getWorkspaceDir(), CUSTOM_METRICS_FILE);
	}

	/**
	 * Returns all custom external metrics. This mostly means deserializing the file
	 * specified by {@link CustomExternalMetricsConfiguration#getCustomExternalMetricsFile()}
	 */
	public static MetricSchemaChangeEntry[] getCustomExternalMetrics() throws SolmeRioException {
		MetricSchemaChangeEntry[] result;
		try {
			File customExternalMetricsFile = getCustomExternalMetricsFile();
			if (!customExternalMetricsFile.exists()) {
				// A missing file means no custom metrics, not an error.
				return new MetricSchemaChangeEntry[0];
			}

			String content = FileSystemUtils.readFileUTF8(customExternalMetricsFile);
			result = JsonUtils.deserializeFromJSON(content, MetricSchemaChangeEntry[].class);
			// Sorting by metric id gives a stable order, matching the order in which
			// writeCustomMetricsToFile stores the entries.
			Arrays.sort(result, Comparator.comparing(MetricSchemaChangeEntry::getMetricId));
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}

		try {
			// Validation runs after sorting and outside the IOException handler, so invalid stored
			// data surfaces as an unchecked IllegalStateException rather than a SolmeRioException.
			validateCustomExternalMetrics(result);
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException("The stored metric-entries file contains invalid entries.", e);
		}

		return result;
	}

	/**
	 * Validates a list of custom external metrics e.g. ensuring that
	 * {@link MetricSchemaChangeEntry#getMetricId()} is unique for all
	 * {@link MetricSchemaChangeEntry}s.
	 * 
	 * @throws IllegalArgumentException when some of the metric definitions are
	 *                                  invalid.
	 */
	public static void validateCustomExternalMetrics(MetricSchemaChangeEntry[] metricEntries) {
		// A set collapses repeated messages, e.g. an id occurring three times yields one "not
		// unique" message instead of two.
		Set<String> errorMessages = new HashSet<>(0);
		// Both checks always run, so one exception reports id clashes and name clashes together.
		errorMessages.addAll(validateUniqueMetricIds(metricEntries));
		errorMessages.addAll(validateUniqueMetricDefinitionNamesInGroups(metricEntries));

		if (!errorMessages.isEmpty()) {
			throw new IllegalArgumentException("Invalid external metric descriptions:\n" + String.join("\n", errorMessages));
		}
	}

	/**
	 * Validates that in each custom external metric analysis group (
	 * {@link MetricSchemaChangeEntry#getAnalysisGroup()}) every
	 * {@link MetricDirectorySchemaEntry#getName()} is unique.
	 */
	protected static Set<String> validateUniqueMetricDefinitionNamesInGroups(MetricSchemaChangeEntry[] metricEntries) {
		Set<String> errorMessages = new HashSet<>(0);
		Map<String, Set<String>> metricDefinitionNames = new HashMap<>();
		for (MetricSchemaChangeEntry metricEntry : metricEntries) {
			String analysisGroupName = metricEntry.getAnalysisGroup();
			// Names are only compared within one analysis group; the same name in two different
			// groups is accepted.
			metricDefinitionNames.putIfAbsent(analysisGroupName, new HashSet<>());
			Set<String> namesInAnalysisGroup = metricDefinitionNames.get(analysisGroupName);
			String metricName = metricEntry.getMetricDirectoryEntry().getName();
			// Only the second and later occurrences are reported; the first one is recorded as
			// seen.
			if (namesInAnalysisGroup.contains(metricName)) {
				errorMessages
						.add("Metric name \"" + metricName + "\" is not unique in analysis group \"" + analysisGroupName + "\".");
			} else {
				namesInAnalysisGroup.add(metricName);
			}
		}
		return errorMessages;
	}

	/**
	 * Validates that all {@link MetricSchemaChangeEntry#getMetricId()} are unique.
	 */
	protected static Set<String> validateUniqueMetricIds(MetricSchemaChangeEntry[] metricEntries) {
		Set<String> errorMessages = new HashSet<>(0);
		Set<String> uniqueMetricIds = new HashSet<>();
		for (MetricSchemaChangeEntry metricEntry : metricEntries) {
			// Ids are compared exactly, so ids differing only in case count as distinct.
			if (uniqueMetricIds.contains(metricEntry.getMetricId())) {
				errorMessages.add("Metric id \"" + metricEntry.getMetricId() + "\" is not unique.");
			} else {
				uniqueMetricIds.add(metricEntry.getMetricId());
			}
		}
		return errorMessages;
	}

	/**
	 * Writes the given {@link MetricSchemaChangeEntry}s to a file used for storing
	 * custom external metrics
	 */
	public static void writeCustomMetricsToFile(MetricSchemaChangeEntry[] metricEntries) throws SolmeRioException {
		// Validation comes first, so an invalid array leaves the existing file untouched.
		validateCustomExternalMetrics(metricEntries);
		// Sorts the caller's array in place; the caller sees the reordered array afterwards.
		Arrays.sort(metricEntries, Comparator.comparing(MetricSchemaChangeEntry::getMetricId));
		try {
			FileSystemUtils.writeFile(getCustomExternalMetricsFile(),
					JsonUtils.prettyPrintJSON(JsonUtils.serializeToJSON(metricEntries)));
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Nothing is registered unless the custom metrics tool is selected.
		if (!tools.contains(EAnalysisTool.CUSTOM_METRICS)) {
			return;
		}

		// Each analysis group becomes one group descriptor, and all groups are attached to the
		// single "Custom Metrics" quality indicator.
		Map<String, List<MetricSchemaChangeEntry>> byGroupMap = Arrays.stream(entries)
				.collect(Collectors.groupingBy(MetricSchemaChangeEntry::getAnalysisGroup));

		QualityIndicatorTemplate qualityIndicator = template.getOrCreateQualityIndicatorTemplate(CUSTOM_METRICS_QUALITY_INDICATOR);
		for (Map.Entry<String, List<MetricSchemaChangeEntry>> mapEntry : byGroupMap.entrySet()) {
			String groupName = mapEntry.getKey();
			AnalysisGroupDescriptor groupDescriptor = getGroup(groupName);

			for (MetricSchemaChangeEntry metricSchemaChangeEntry : mapEntry.getValue()) {
				MetricDescriptor descriptor = new MetricDescriptor(metricSchemaChangeEntry.getMetricDirectoryEntry().getName(),
						metricSchemaChangeEntry.getMetricDirectoryEntry().getDescription());
				addMetric(descriptor);
				descriptorsByMetricId.put(metricSchemaChangeEntry.getMetricId(), descriptor);
				groupDescriptor.add(descriptor);
			}

			template.registerAnalysisGroup(groupDescriptor);
			qualityIndicator.addGroup(groupDescriptor);
		}
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();

		// Map the provided MetricDescriptor to the respective MetricSchemaChangeEntry which describes this metric. This mapping is used to
		// determine which external metrics where enabled or disabled in the IConfiguration.
		Map<String, List<MetricDescriptor>> metricsByName = getProvidedMetrics().stream()
				.collect(Collectors.groupingBy(ConfigurationItemBase::getName));
		for (MetricSchemaChangeEntry metricSchemaChangeEntry : entries) {
			// The lookup is by metric id, using the descriptor registered for this entry; only if
			// none was registered here, the first provided descriptor with the entry's name is used.
			// A provided descriptor must exist for every entry's name, otherwise get(0) is called on null.
			MetricDescriptor entryDescriptor = descriptorsByMetricId.get(metricSchemaChangeEntry.getMetricId());
			if (entryDescriptor == null) {
				entryDescriptor = metricsByName.get(metricSchemaChangeEntry.getMetricDirectoryEntry().getName()).get(0);
			}
			if (entryDescriptor.isMetricEnabled()) {
				MetricDirectorySchemaEntry directoryEntry = metricSchemaChangeEntry.getMetricDirectoryEntry();

				// Register the metric. The IndexMetricSource ensures that the value is fetched correctly from the respective file.
				schema
						.addMetric(metricSchemaChangeEntry.getMetricId(), new IndexMetricSource(metricSchemaChangeEntry.getMetricId()),
								directoryEntry.getName(), directoryEntry.getDescription(), directoryEntry.getValueType(),
								directoryEntry.getAggregation(),
								CollectionUtils.toArray(directoryEntry.getProperties(), EMetricProperty.class));
			}
		}

		// The synchronizer trigger is created even when no metric is enabled.
		proxy
				.createTrigger(new TriggerBuilder(ExternalMetricsSynchronizer.class, ETriggerConcurrency.PARALLEL).setCost(ETriggerCost.CHEAP));
	}
}
