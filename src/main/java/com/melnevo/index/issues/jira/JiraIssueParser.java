package com.melnevo.index.issues.jira;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.melnevo.index.issues.BugTrackerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/** Parses JSON responses from the JIRA API to Melnevo issue objects. */
public class JiraIssueParser {

	/** Key for the total element. */
	private static final String TOTAL_ISSUES_KEY = "total";

	/** Key for the issues list. */
	private static final String ISSUES_KEY = "issues";

	/** Key for the name field. */
	private static final String NAME_KEY = "name";

	/** Key for the fields element. */
	private static final String FIELDS_KEY = "fields";

	/** Fields used within the result of the query. */
	public static final List<String> FIELDS = Arrays.asList("summary", "assignee",
			"reporter", "description", "created", "updated", "status", "resolution",
			"priority", "issuetype", "components", "fixVersions");

	/**
	 * The URL prefix for the "details" view of an issue, to which the issue key
	 * is appended.
	 */
	private final String detailsUrl;

	/** List of selected custom fields to be synchronized. */
	private final List<CustomJiraField> customFields;

	/** The parser. */
	private final JsonParser parser;

	/** The logger to use. */
	private final ILogger logger;

	/** Issue cache. */
	private final Map<String, MelnevoIssue> cachedIssues = new HashMap<>();

	/** Issue change log cache. */
	private final Map<String, JiraJsonIssue.ChangeLog> cachedChangeLogs = new HashMap<>();

	/** Constructor. */
	public JiraIssueParser(String url, List<CustomJiraField> customFields, ILogger logger) {
		this.detailsUrl = url;
		this.customFields = customFields;
		parser = new JsonParser();
		this.logger = logger;
	}

	/** Parses the JSON data. */
	public Pair<Integer, List<MelnevoIssue>> parseJson(String json, boolean faultTolerant)
			throws BugTrackerException {
		JsonObject jsonObject = parser.parse(json).getAsJsonObject();

		int totalIssues;
		JsonElement totalIssuesElement = jsonObject.get(TOTAL_ISSUES_KEY);
		List<MelnevoIssue> issues = new ArrayList<>();
		// A response without a total yields zero issues and an empty list, even if an issues array
		// is present.
		if (totalIssuesElement == null) {
			logger.error("Total issues information not available");
			totalIssues = 0;
		} else {
			totalIssues = jsonObject.get(TOTAL_ISSUES_KEY).getAsInt();
			JsonArray issuesArray = jsonObject.get(ISSUES_KEY).getAsJsonArray();
			for (int i = 0; i < issuesArray.size(); i++) {
				MelnevoIssue issue = parseIssue(issuesArray.get(i).getAsJsonObject(), faultTolerant);
				if (issue != null) {
					issues.add(issue);
				}
			}
		}
		return new Pair<>(totalIssues, issues);
	}

	/** Parses a single issue. */
	private MelnevoIssue parseIssue(JsonObject jsonObject, boolean faultTolerant) throws BugTrackerException {
		try {
			JiraJsonIssue jiraJsonIssue = JsonUtils.deserializeFromJSON(jsonObject.toString(), JiraJsonIssue.class);

			String key = jiraJsonIssue.key;
			ArrayList<String> customFieldValues = parseCustomFieldValues(getObject(jsonObject, FIELDS_KEY), key);
			MelnevoIssue issue = jiraJsonIssue.toIssue(detailsUrl + key,
					(ArrayList<String>) CustomJiraField.getNames(customFields), customFieldValues);

			// Both caches are keyed by issue ID, and a later parse of the same issue replaces the
			// earlier entries.
			cachedIssues.put(issue.getId(), issue);
			cachedChangeLogs.put(issue.getId(), jiraJsonIssue.changelog);

			return issue;
		} catch (JsonSyntaxException | SolmeRioException e) {
			// In fault tolerant mode a broken issue is logged and dropped, so the returned list
			// can be shorter than the issues array.
			if (faultTolerant) {
				logger.warn("Skip issue", e);
				logger.debug("JSON object is: " + jsonObject);
				return null;
			}
			throw new BugTrackerException("Problem when parsing: " + e.getMessage(), e);
		}
	}

	/** Parses the custom field values. */
	private ArrayList<String> parseCustomFieldValues(JsonObject jsonObject, String key) {
		ArrayList<String> customFieldValues = new ArrayList<>();

		for (CustomJiraField customField : customFields) {
			String name = customField.getFieldId();
			if (!jsonObject.has(name)) {
				logger.info("No custom field '" + name + "' in issue " + key);
				// An empty string is added for a missing field so that the values stay aligned by
				// position with the custom field names.
				customFieldValues.add("");
				continue;
			}
			String value;
			if (customField.isUser()) {
				value = getName(jsonObject, name);
			} else {
				value = getStringOrEmpty(jsonObject, name);
			}
			customFieldValues.add(value);
		}
		return customFieldValues;
	}

	/** Returns the string-value of the given element. */
	private static String getStringOrEmpty(JsonObject jsonObject, String element) {
		if (jsonObject == null || jsonObject.isJsonNull()) {
			return "";
		}
		return getStringOrEmpty(jsonObject.get(element));
	}

	/**
	 * Recursively builds list of string values.
	 * <p>
	 * This means that two-dimensional arrays, for instance, have their entries
	 * separated by a comma.
	 */
	/* package */ static String getStringOrEmpty(JsonElement jsonElement) {
		if (jsonElement == null || jsonElement.isJsonNull()) {
			return "";
		}

		if (jsonElement.isJsonArray()) {
			StringBuilder builder = new StringBuilder();
			for (JsonElement child : jsonElement.getAsJsonArray()) {
				String value = getStringOrEmpty(child);
				// Empty children are skipped, so no duplicate or leading commas appear; for
				// example ["a", "", ["b","c"]] gives "a,b,c".
				if (StringUtils.isEmpty(value)) {
					continue;
				}
				if (builder.length() > 0) {
					builder.append(",");
				}
				builder.append(value.trim());
			}
			return builder.toString();
		}

		// Objects that carry a name are reduced to that name, as with users or components.
		if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has(NAME_KEY)) {
			return getStringOrEmpty(jsonElement.getAsJsonObject(), NAME_KEY);
		}

		// Primitives are taken as their plain string value, so the string "x" gives x and the
		// number 5 gives 5.
		if (jsonElement.isJsonPrimitive()) {
			return jsonElement.getAsString();
		}
		return StringUtils.stripPrefix(StringUtils.stripSuffix(jsonElement.toString(), "\""), "\"");
	}

	/**
	 * Returns the JSON-object associated with an element name from the given
	 * JSON-object. If the element is JSON null, we return <code>null</code>.
	 */
	private static JsonObject getObject(JsonObject jsonObject, String element) {
		JsonElement jsonElement = jsonObject.get(element);
		// This fails with a NullPointerException when the element is absent entirely; only an
		// explicit JSON null gives null.
		if (jsonElement.isJsonNull()) {
			return null;
		}
		return jsonObject.get(element).getAsJsonObject();
	}

	/** Returns the "name" field of the object with the passed name. */
	private static String getName(JsonObject jsonObject, String element) {
		return getStringOrEmpty(getObject(jsonObject, element), NAME_KEY);
	}

	/** Returns the issue (if it has been cached). */
	public MelnevoIssue getCachedIssue(String id) {
		MelnevoIssue issue = cachedIssues.get(id);
		if (issue == null) {
			return null;
		}
		// A copy is returned so that callers cannot change the cached issue.
		return SerializationUtils.cloneBySerialization(issue, Thread.currentThread().getContextClassLoader());
	}

	/** Returns the changelog of an issue. */
	public JiraJsonIssue.ChangeLog getCachedChangeLog(String id) {
		return cachedChangeLogs.get(id);
	}
}
