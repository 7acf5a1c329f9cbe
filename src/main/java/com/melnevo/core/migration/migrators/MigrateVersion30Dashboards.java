package com.melnevo.core.migration.migrators;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V30: Dashboard definitions for new metrics table widget
 */
public class MigrateVersion30Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion30Dashboards() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V30;
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		// Drops a comma that comes directly before another comma, ']' or '}'. Example: [1,2,]
		// becomes [1,2].
		String fixedJson = descriptorJSON.replaceAll(",([,\\]\\}])", "$1");
		// Adds a missing opening quote to a value that ends in '",' plus a line break. Example:
		// "key": abc", becomes "key":"abc",
		fixedJson = fixedJson.replaceAll("\": *([^\\[\\{\\]\\}\\n\\\" ]*)\",\n", "\":\"$1\",\n");
		// Inserts one more '}' between an empty "assessmentFilters" array and the next widget,
		// reusing the first captured whitespace.
		fixedJson = fixedJson.replaceAll("\"assessmentFilters\": \\[\\](\\s*)\\},(\\s*)\\{(\\s*)\"widget-id\":",
				"\"assessmentFilters\": []$1}$1},$2{$3\"widget-id\":");
		return updateMetricsFilterConfiguration(fixedJson);
	}

	/**
	 * Migrates "Metrics" filter configuration of a metrics table, from {@code Array<String>} to {@code
	 * Array<SelectedMetricsGroup>}.
	 *
	 * Example:
	 * ["Lines of Code","File Size Assessment","Nesting Depth Assessment","Last Change
	 * Date","Findings Density","Line Coverage"]
	 * Becomes:
	 * [{
	 * "name": "Default Metrics",
	 * "selectedMetrics": ["Lines of Code","File Size Assessment","Nesting Depth Assessment","Last Change
	 * Date","Findings Density", "Line Coverage"],
	 * "allMetrics": ["Files","Lines of Code","Source Lines of Code","File Size Assessment","Longest Method
	 * Length","Method Length Assessment","Nesting Depth Assessment","Last Change Date","Number of Findings","Findings
	 * Density","Clone Coverage","Comment Completeness
	 * Assessment","Line Coverage","Branch Coverage"]
	 * }]
	 */
	public static String updateMetricsFilterConfiguration(String json) {
		// Inserts a missing comma. Example: "x" "hiddenInWidgetTitle" becomes
		// "x","hiddenInWidgetTitle".
		json = json.replaceAll("\"\\s*\"hiddenInWidgetTitle\"", "\",\"hiddenInWidgetTitle\"");
		JsonReader reader = new JsonReader(new StringReader(json));
		// Lenient mode accepts non-standard JSON that the repairs above leave behind.
		reader.setLenient(true);
		JsonElement rootElement = new JsonParser().parse(reader);
		// The root must be an object with a "widgets" array, and every element must be an object.
		JsonArray widgets = rootElement.getAsJsonObject().getAsJsonArray("widgets");

		for (JsonElement widgetElement : widgets) {
			JsonObject widget = widgetElement.getAsJsonObject();
			if (isMetricTable(widget)) {
				updateMetricsTableWidgetJson(widget);
			}
		}

		// Gson writes compact JSON, so the original whitespace is not kept.
		return rootElement.toString();
	}

	/**
	 * Update the "Metrics" field of the given metrics-table widget.
	 */
	private static void updateMetricsTableWidgetJson(JsonObject metricsTable) {
		// For non-default threshold configurations this stays null, and Gson stores it as JSON
		// null, which clears "Metrics".
		JsonArray updatedMetricsValue = null;

		if (hasDefaultConfiguration(metricsTable)) {
			JsonObject group = new JsonObject();
			group.addProperty("name", "Default Metrics");

			JsonElement metricsJsonObject = metricsTable.get("Metrics");
			if (metricsJsonObject == null || metricsJsonObject.isJsonNull()) {
				// No metrics were selected, so the group stays empty.
				group.add("selectedMetrics", new JsonArray());
				group.add("allMetrics", new JsonArray());
			} else {
				// The existing string array becomes the selectedMetrics of the single group.
				group.add("selectedMetrics", metricsTable.getAsJsonArray("Metrics"));
				group.add("allMetrics", getDefaultMetricsAsJsonArray());
			}

			updatedMetricsValue = new JsonArray();
			updatedMetricsValue.add(group);
		}

		metricsTable.add("Metrics", updatedMetricsValue);
	}

	/**
	 * Returns all default metrics, as they have been in the default configuration before this migration.
	 */
	private static JsonArray getDefaultMetricsAsJsonArray() {
		JsonArray allMetrics = new JsonArray();

		allMetrics.add("Files");
		allMetrics.add("Lines of Code");
		allMetrics.add("Source Lines of Code");
		allMetrics.add("File Size Assessment");
		allMetrics.add("Longest Method Length");
		allMetrics.add("Method Length Assessment");
		allMetrics.add("Nesting Depth Assessment");
		allMetrics.add("Last Change Date");
		allMetrics.add("Number of Findings");
		allMetrics.add("Findings Density");
		allMetrics.add("Clone Coverage");
		allMetrics.add("Comment Completeness Assessment");
		allMetrics.add("Line Coverage");
		allMetrics.add("Branch Coverage");

		return allMetrics;
	}

	/**
	 * Returns true if the given widget's threshold configuration is "Melnevo Default" or "Project Default". A widget
	 * without threshold configuration is set to "Melnevo Default".
	 */
	private static boolean hasDefaultConfiguration(JsonObject widget) {
		JsonElement thresholdConfigurationName = widget.get("Metric Threshold Configuration");
		if (thresholdConfigurationName == null) {
			// Side effect: a missing configuration is written to the widget as "Melnevo Default"
			// before it counts as default.
			widget.addProperty("Metric Threshold Configuration", "Melnevo Default");
			return true;
		}

		// The whole name must match. "Project Default" is true, "Project Defaults" is false.
		return thresholdConfigurationName.getAsString().matches("(Melnevo|Project) Default");
	}

	/**
	 * Returns true if and only if the given widget {@link JsonObject} is a metrics-table descriptor.
	 */
	private static boolean isMetricTable(JsonObject widget) {
		// Every widget needs a string "widget-id"; without one, get returns null and this line
		// throws.
		return widget.get("widget-id").getAsString().equals("metrics-table");
	}

	/**
	 * Migrates the metrics filter configuration of the descriptor JSON contained in the given dashboard XML.
	 */
	public static String updateMetricsFilterConfigurationFromXML(String xml) {
		return migrateDescriptorJSONContent(xml, MigrateVersion30Dashboards::updateMetricsFilterConfiguration);
	}

}
