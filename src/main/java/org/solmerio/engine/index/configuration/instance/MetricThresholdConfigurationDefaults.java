/*
 * Builds the built-in metric threshold configurations and answers whether a given name denotes
 * one. The static initializer fills fixed metric-name sets and yellow/red default maps once, at
 * class load. createMelnevoDefaultConfiguration then dispatches on the requested name to a
 * builder. Each builder wraps one group named by METRICS_GROUP_DEFAULT_NAME in a new
 * configuration, taking metric names either from the schema through a filter or, for non-code
 * metrics, from a fixed set. Only the Melnevo default receives yellow and red values, and the
 * static collections are only read once initialization is done.
 */
package org.solmerio.engine.index.configuration.instance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.log4j.Logger;
import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides methods for creating the default {@link MetricThresholdConfiguration}s
 *
 */
public final class MetricThresholdConfigurationDefaults {

	/**
	 * Shared by every static method here, including the warning for empty names and the errors for
	 * thresholds the group rejects.
	 */
	private static final Logger LOGGER = Logger.getLogger(MetricThresholdConfigurationDefaults.class);

	/**
	 * Names such as this one are compared case-sensitively with equals, so a name differing only
	 * in case is not recognized as built-in.
	 */
	public static final String MELNEVO_DEFAULT_CONFIGURATION_NAME = "Melnevo Default";

	public static final String PROJECT_THRESHOLD_CONFIGURATION_CORRIDOR_NAME = "Project Default";

	public static final String SIDEBAR_THRESHOLD_CONFIGURATION_NAME = "Sidebar Default";

	/**
	 * Used as the group name in all three built-in configurations.
	 */
	public static final String METRICS_GROUP_DEFAULT_NAME = "Default Metrics";
	public static final String NONCODE_THRESHOLD_CONFIGURATION_NAME = "Non Code Default";

	/**
	 * Names the Melnevo default keeps from the schema; a name listed here but absent from the
	 * schema simply yields no threshold.
	 */
	private static final Set<String> DEFAULT_CONFIGURATION_METRICS = new HashSet<>();
	/**
	 * Unlike the other sets, these names go into the non-code configuration directly, without
	 * consulting any schema.
	 */
	private static final Set<String> DEFAULT_NONCODE_CONFIGURATION_METRICS = new HashSet<>();
	private static final Set<String> BLACKLISTED_CONFIGURATION_METRICS = new HashSet<>();

	/**
	 * Keyed by metric name; a metric without an entry yields null on lookup.
	 */
	private static final Map<String, Double> DEFAULT_THRESHOLD_YELLOW_VALUES = new HashMap<>();
	private static final Map<String, Double> DEFAULT_THRESHOLD_RED_VALUES = new HashMap<>();

	static {
		// These field initializers appear above the static block, so they run first and the sets
		// are non-null when filled; moving the declarations below the block would make the add
		// calls fail.
		initializeMetricsOfDefaultConfiguration();
		initializeBlacklistedMetrics();
		initializeDefaultThresholdValues();
		initializeDefaultNonCodeConfiguration();
	}

	private static void initializeMetricsOfDefaultConfiguration() {
		DEFAULT_CONFIGURATION_METRICS.add("Files");
		DEFAULT_CONFIGURATION_METRICS.add("Lines of Code");
		DEFAULT_CONFIGURATION_METRICS.add("Source Lines of Code");
		DEFAULT_CONFIGURATION_METRICS.add("File Size Assessment");
		DEFAULT_CONFIGURATION_METRICS.add("Method Length Assessment");
		DEFAULT_CONFIGURATION_METRICS.add("Longest Method Length");
		DEFAULT_CONFIGURATION_METRICS.add("Nesting Depth Assessment");
		DEFAULT_CONFIGURATION_METRICS.add("Last Change Date");
		DEFAULT_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT.getName());
		DEFAULT_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY.getName());
		DEFAULT_CONFIGURATION_METRICS.add("Clone Coverage");
		DEFAULT_CONFIGURATION_METRICS.add("Comment Completeness Assessment");
	}

	private static void initializeDefaultNonCodeConfiguration() {
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Count");
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Assessment");
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Execution Time");
	}

	private static void initializeBlacklistedMetrics() {
		// metrics excluded from the sidebar configuration
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT_RED.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT_YELLOW.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY_RED.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY_YELLOW.getName());
	}

	/**
	 * The Comment Completeness values are the only ones here where yellow (0.9) is higher than red
	 * (0.8).
	 */
	private static void initializeDefaultThresholdValues() {
		setDefaultThresholdValue("File Size Assessment", 0.05, 0.25);
		setDefaultThresholdValue("Method Length Assessment", 0.05, 0.25);
		setDefaultThresholdValue("Nesting Depth Assessment", 0.03, 0.1);
		setDefaultThresholdValue("Clone Coverage", 0.05, 0.1);
		setDefaultThresholdValue("Comment Completeness Assessment", 0.9, 0.8);
	}

	/**
	 * Both maps are always filled together, so a metric has either both default values or neither.
	 */
	private static void setDefaultThresholdValue(String metricName, Double thresholdYellow, Double thresholdRed) {
		DEFAULT_THRESHOLD_YELLOW_VALUES.put(metricName, thresholdYellow);
		DEFAULT_THRESHOLD_RED_VALUES.put(metricName, thresholdRed);
	}

	/**
	 * Checks whether a given {@code thresholdConfigurationName} matches the name of a
	 * built-in/default threshold configuration name.
	 */
	public static boolean isBuiltInThresholdConfiguration(String thresholdConfigurationName) {
		// "Project Default" counts as built-in here, but createMelnevoDefaultConfiguration does
		// not build it and throws for that name.
		return isProjectDefaultConfiguration(thresholdConfigurationName)
				|| isDefaultMelnevoConfiguration(thresholdConfigurationName);
	}

	/**
	 * A null argument returns false, because equals is called on the constant.
	 */
	public static boolean isProjectDefaultConfiguration(String thresholdConfigurationName) {
		return PROJECT_THRESHOLD_CONFIGURATION_CORRIDOR_NAME.equals(thresholdConfigurationName);
	}

	public static boolean isDefaultMelnevoConfiguration(String thresholdConfigurationName) {
		// An empty name is treated as the Melnevo default, matching the fallback in
		// createMelnevoDefaultConfiguration.
		return StringUtils.isEmpty(thresholdConfigurationName)
				|| CommonUtils.isOneOf(thresholdConfigurationName, MELNEVO_DEFAULT_CONFIGURATION_NAME,
						SIDEBAR_THRESHOLD_CONFIGURATION_NAME, NONCODE_THRESHOLD_CONFIGURATION_NAME);
	}

	/**
	 * Returns one of the Melnevo default configurations depending on the given threshold configuration name
	 * parameter. An empty name yields the configuration named {@code MELNEVO_DEFAULT_CONFIGURATION_NAME}. The
	 * sidebar default configuration contains all schema metrics except the blacklisted ones. Names of other
	 * configurations cause an {@link IllegalArgumentException}.
	 */
	public static MetricThresholdConfiguration createMelnevoDefaultConfiguration(MetricDirectorySchema schema,
			String thresholdConfigurationName) {
		// For example, an empty name returns a configuration named "Melnevo Default", not one
		// carrying the empty name.
		if (StringUtils.isEmpty(thresholdConfigurationName)) {
			// The exception is only logged, to record where the empty name came from. The call
			// still falls back to the Melnevo default instead of failing.
			LOGGER.warn("No threshold configuration name specified",
					new IllegalArgumentException("Detected empty thresholdConfigurationName"));
			return createMelnevoDefaultConfiguration(schema);
		} else if (MELNEVO_DEFAULT_CONFIGURATION_NAME.equals(thresholdConfigurationName)) {
			return createMelnevoDefaultConfiguration(schema);
		} else if (SIDEBAR_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfigurationName)) {
			return createSidebarConfiguration(schema);
		} else if (NONCODE_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfigurationName)) {
			return createNonCodeConfiguration();
		}
		// Reached by "Project Default" and by any unknown name.
		throw new IllegalArgumentException("Not a built-in configuration");
	}

	/**
	 * The group is filtered to DEFAULT_CONFIGURATION_METRICS, and addDefaultThresholds writes the
	 * default yellow and red values into the same MetricThreshold objects held by that group.
	 */
	private static MetricThresholdConfiguration createMelnevoDefaultConfiguration(MetricDirectorySchema schema) {
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(
				MELNEVO_DEFAULT_CONFIGURATION_NAME);

		MetricThresholdGroup metricThresholdGroup = createDefaultThresholdGroup(schema,
				(metricName) -> DEFAULT_CONFIGURATION_METRICS.contains(metricName));
		configuration.addMetricThresholdGroup(metricThresholdGroup);
		addDefaultThresholds(metricThresholdGroup);
		return configuration;
	}

	/**
	 * Keeps every schema metric except the four findings red and yellow counts and densities, and
	 * sets no yellow or red values, because addDefaultThresholds is not called here.
	 */
	private static MetricThresholdConfiguration createSidebarConfiguration(MetricDirectorySchema schema) {
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(
				SIDEBAR_THRESHOLD_CONFIGURATION_NAME);

		MetricThresholdGroup metricThresholdGroup = createDefaultThresholdGroup(schema,
				(metricName) -> !BLACKLISTED_CONFIGURATION_METRICS.contains(metricName));
		configuration.addMetricThresholdGroup(metricThresholdGroup);
		return configuration;
	}

	/**
	 * Takes no schema, so the result is the same for every project; HashSet iteration gives no
	 * fixed order for the three metrics.
	 */
	private static MetricThresholdConfiguration createNonCodeConfiguration() {
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(
				NONCODE_THRESHOLD_CONFIGURATION_NAME);
		MetricThresholdGroup metricThresholdGroup = createThresholdGroupForNonCodeMetrics(
				DEFAULT_NONCODE_CONFIGURATION_METRICS);
		configuration.addMetricThresholdGroup(metricThresholdGroup);
		return configuration;
	}

	/**
	 * For example, "File Size Assessment" gets yellow 0.05 and red 0.25, while "Files" has no map
	 * entry and gets null for both.
	 */
	private static void addDefaultThresholds(MetricThresholdGroup metricThresholdGroup) {
		for (MetricThreshold metricThreshold : metricThresholdGroup.getMetricThresholdList()) {
			String metricName = metricThreshold.getMetricName();
			metricThreshold.setThresholdYellow(DEFAULT_THRESHOLD_YELLOW_VALUES.get(metricName));
			metricThreshold.setThresholdRed(DEFAULT_THRESHOLD_RED_VALUES.get(metricName));
		}
	}

	/**
	 * Walks the schema entries in their own order and creates a threshold only for names the
	 * filter accepts, so the schema decides which metrics exist and the filter only narrows them.
	 */
	private static MetricThresholdGroup createDefaultThresholdGroup(MetricDirectorySchema schema,
			Predicate<String> filter) {
		MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(METRICS_GROUP_DEFAULT_NAME);

		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			String metricName = entry.getName();
			if (filter.test(metricName)) {
				MetricThreshold metricThreshold = new MetricThreshold(metricName);
				try {
					metricThresholdGroup.addMetricThreshold(metricThreshold);
				} catch (MetricThresholdConfigurationException e) {
					LOGGER.error("Metric threshold " + metricName + " was not added to the default group because of: "
							+ e.getMessage());
				}
			}
		}

		return metricThresholdGroup;
	}

	private static MetricThresholdGroup createThresholdGroupForNonCodeMetrics(Set<String> metricNames) {
		MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(METRICS_GROUP_DEFAULT_NAME);

		for (String metricName : metricNames) {
			MetricThreshold metricThreshold = new MetricThreshold(metricName);
			// Marks each threshold as sourced from non-code metrics, since these names come from
			// no code schema.
			metricThreshold.setMetricSchemaSource(EMetricSchemaSource.NON_CODE_METRICS);
			try {
				metricThresholdGroup.addMetricThreshold(metricThreshold);
			} catch (MetricThresholdConfigurationException e) {
				LOGGER.error("Metric threshold " + metricName
						+ " was not added to the default group (of non-code metrics) because of: " + e.getMessage());
			}
		}

		return metricThresholdGroup;
	}
}
