package com.melnevo.core.migration.migrators;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V38: Comment completeness dashboards for Python
 */
public class MigrateVersion38Dashboards extends DashboardMigratorBase {

	private static final String PYTHON_COMMENT_COMPLETENESS_FILTER_NAME = "Python Comment completeness";
	public static final String ALIGN_CENTER_PARAMETER_TEXT = ",\"Align center\": true,";

	/** Constructor. */
	public MigrateVersion38Dashboards() {
		super(true);
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return migratePythonCommentAnalysis(descriptorJSON);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V38;
	}

	/**
	 * In the filters of each widget, replaces a "Python Comment completeness" filter by the corresponding
	 * "Comment completeness" filter. The replacement is only added if no standard "Comment completeness" filter
	 * exists yet; the Python filter is removed in any case.
	 */
	public static String migratePythonCommentAnalysis(String descriptorJSON) {
		JsonReader reader = new JsonReader(new StringReader(descriptorJSON));
		// Lenient mode accepts non-standard JSON in stored descriptors.
		reader.setLenient(true);
		JsonElement rootElement = new JsonParser().parse(reader);
		JsonArray widgets = rootElement.getAsJsonObject().getAsJsonArray("widgets");
		// Without a widgets array the input is returned unchanged and not re-serialized.
		if (widgets == null) {
			return descriptorJSON;
		}
		for (JsonElement widgetElement : widgets) {
			// Widget entries that are not objects are skipped.
			if (widgetElement.isJsonObject()) {
				processFiltersOfWidget(widgetElement.getAsJsonObject());
			}
		}

		// Re-serialized compactly, so the original formatting is lost.
		return rootElement.toString();
	}


	private static void processFiltersOfWidget(JsonObject widget) {
		JsonElement filters = widget.get("Filters");
		if (filters == null || !filters.isJsonObject()) {
			// no/empty filter element -> we are done here for this widget
			return;
		}
		JsonElement filterItems = filters.getAsJsonObject().get("filters");
		if (filterItems == null || !filterItems.isJsonArray()) {
			// no/empty filters element -> we are done here for this widget
			return;
		}

		JsonArray filterArray = filterItems.getAsJsonArray();
		if (filterArray.size() > 0) {
			processFilterItems(filterArray);
		}
	}

	private static void processFilterItems(JsonArray filterItems) {
		JsonElement standardCommentAnalysisFilter = null;
		JsonElement pythonCommentAnalysisFilter = null;

		for (JsonElement nextFilter : filterItems) {

			// Each filter entry must be a JSON primitive; an object or array here throws.
			String filterName = nextFilter.getAsString();

			// Matching is by suffix, so prefixed names such as "a/Comment completeness" count. The
			// Python name also ends in "Comment completeness" and is excluded explicitly.
			if (standardCommentAnalysisFilter == null && filterName.endsWith("Comment completeness")
					&& !filterName.endsWith(PYTHON_COMMENT_COMPLETENESS_FILTER_NAME)) {
				standardCommentAnalysisFilter = nextFilter;
			}

			if (pythonCommentAnalysisFilter == null
					&& filterName.endsWith(PYTHON_COMMENT_COMPLETENESS_FILTER_NAME)) {
				pythonCommentAnalysisFilter = nextFilter;
			}
		}

		// The new filter keeps any prefix. Example: "a/Python Comment completeness" becomes
		// "a/Comment completeness".
		if (standardCommentAnalysisFilter == null && pythonCommentAnalysisFilter != null) {
			String newFilter = pythonCommentAnalysisFilter.getAsString()
					.replace(PYTHON_COMMENT_COMPLETENESS_FILTER_NAME, "Comment completeness");
			filterItems.add(newFilter);
		}
		if (pythonCommentAnalysisFilter != null) {
			// Removal waits until after the loop so the array is not changed while it is iterated.
			// Only the first Python filter found is removed.
			filterItems.remove(pythonCommentAnalysisFilter);
		}
	}

	/**
	 * Migrates the JSON descriptorJSON part in a dashboard XML rendering.
	 */
	public String migrateXml(String xml) {
		return migrateDescriptorJSONContent(xml, MigrateVersion38Dashboards::migratePythonCommentAnalysis);
	}

}
