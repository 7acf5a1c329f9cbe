package com.melnevo.core.migration.migrators;

import java.util.regex.Pattern;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V8: Findings summary dashboards
 */
public class MigrateVersion8Dashboards extends DashboardMigratorBase {

	private static final String SHOW_TIMESPAN_TEXT_PARAMTER_NAME = "Show timespan text";
	/**
	 * Example: "Show timespan text":false
	 */
	public static final String SHOW_TIMESPAN_TEXT_PARAMTER_TEXT = "\"" + SHOW_TIMESPAN_TEXT_PARAMTER_NAME + "\":false";
	private static final String TIME_PARAMETER_NAME = "Findings since";
	public static final String TIME_PARAMETER_TEXT =
			"\"" + TIME_PARAMETER_NAME + "\":{\"type\":\"timespan\",\"value\":0}";

	/** Constructor. */
	public MigrateVersion8Dashboards() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V8;
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		// V8: Findings summary dashboards
		return updateFindingsSummaryWidgets(descriptorJSON);
	}

	/**
	 * In the dashboard descriptor search for findings-summary-* widgets
	 *
	 * Remove the "Baseline" parameter if it exists.
	 *
	 * Add the "Findings since": {"type":"timespan","value":0} parameter if it does not exist.
	 *
	 * Add the "Show timespan text": false parameter if it does not exist.
	 */
	public static String updateFindingsSummaryWidgets(String descriptorJSON) {
		return splitByWidgetAndCorrectIfNeeded(descriptorJSON, widgetString -> {
			// Each piece starts at the widget-id value, so this checks the id prefix after any
			// leading whitespace.
			if (!widgetString.trim().startsWith("\"findings-summary-")) {
				return widgetString;
			}

			if (widgetStringContainsParameter(widgetString, "Baseline")) {
				widgetString = removeBaselineParameter(widgetString);
			}

			widgetString = insertParameterIfNotContained(widgetString, TIME_PARAMETER_NAME, TIME_PARAMETER_TEXT);
			widgetString = insertParameterIfNotContained(widgetString, SHOW_TIMESPAN_TEXT_PARAMTER_NAME,
					SHOW_TIMESPAN_TEXT_PARAMTER_TEXT);

			return widgetString;
		});
	}

	private static String removeBaselineParameter(String widgetString) {
		// regex matches the parameter value (null or a string) up to an optional trailing comma
		String regexUntilParameterContentEnd = "\\s*:\\s*(null|\\\".*?\\\"),?";
		String baseline = "\"Baseline\"";
		int startOffset = widgetString.indexOf(baseline);
		String beforeParameter = widgetString.substring(0, startOffset).trim();
		String afterParameter = widgetString.substring(startOffset + baseline.length())
				.replaceFirst(regexUntilParameterContentEnd, "")
				.trim();

		// now remove dangling comma, if required
		if (beforeParameter.endsWith(",") && afterParameter.startsWith("}")) {
			beforeParameter = beforeParameter.substring(0, beforeParameter.length() - 1);
		}
		return beforeParameter + afterParameter;
	}

	private static String insertParameterIfNotContained(String widgetString, String parameterName,
														String parameterText) {
		if (!widgetStringContainsParameter(widgetString, parameterName)) {
			widgetString = insertParameter(widgetString, parameterText);
		}
		return widgetString;
	}

	private static String insertParameter(String widgetString, String parameterText) {
		// The parameter goes after the first comma, which directly follows the widget-id value. A
		// piece with no comma is returned unchanged.
		return widgetString.replaceFirst(",", "," + parameterText + ",");
	}

	/**
	 * Check if the widgetString contains the given parameter name.
	 * @param widgetString the widget string
	 * @param parameterName the plain parameter name; in the widget string it must be quoted, preceded by a comma
	 *                      and followed by a colon
	 * @return true iff the parameterName is contained in the widgetString
	 */
	private static boolean widgetStringContainsParameter(String widgetString, String parameterName) {
		// A leading comma is required, so a parameter written directly after '{' is not detected.
		Pattern pattern = Pattern.compile(",\\s*\"" + Pattern.quote(parameterName) + "\"\\s*:");
		return pattern.matcher(widgetString).find();
	}

}
