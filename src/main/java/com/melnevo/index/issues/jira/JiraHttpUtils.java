package com.melnevo.index.issues.jira;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides methods for executing specific HTTP requests to Jira.
 */
public class JiraHttpUtils {

	/**
	 * Path for retrieving all Jira fields and their mapping to custom fields.
	 */
	private static final String CUSTOM_FIELD_LOOKUP_PATH = "rest/api/2/field";

	/**
	 * Attaches the given path to the given server URL and executes the query via a GET request.
	 * The JSON response string is returned.
	 */
	public static String getEntityAsJsonString(String url, String username, String password, String path,
			List<String> cookies) throws IOException, URISyntaxException, BugTrackerException {
		// The client is closed when the block ends, so the response body must be read fully before
		// returning.
		try (CloseableHttpClient httpclient = HttpClientUtils.createHttpClientBuilder(
				DateUtils.minutesToMilliseconds(1)).build()) {
			URIBuilder builder = new URIBuilder(url);
			builder.setPath(StringUtils.ensureEndsWith(builder.getPath(), "/") + path);
			HttpContext context = HttpClientUtils.getContext(url, username, password, cookies);
			CloseableHttpResponse response = HttpClientUtils.executeGet(httpclient, builder, context);
			// Bad status codes raise a BugTrackerException before the body is read.
			HttpClientUtils.checkStatusCode(response.getStatusLine(), "Jira", BugTrackerException::new);
			return EntityUtils.toString(response.getEntity());
		}
	}

	/**
	 * Returns a mapping from all Jira custom field names to their custom field IDs.
	 * <p>
	 * This mapping implies that all custom field names are unique.
	 */
	public static Map<String, String> getCustomFieldMapping(String url, String username, String password,
			List<String> cookies) throws IOException, URISyntaxException, BugTrackerException {
		String json = getEntityAsJsonString(url, username, password, CUSTOM_FIELD_LOOKUP_PATH, cookies);
		JsonParser jsonParser = new JsonParser();
		JsonArray array = jsonParser.parse(json).getAsJsonArray();
		Map<String, String> mapping = new HashMap<>();
		for (JsonElement jsonElement : array) {
			JsonObject fieldJson = jsonElement.getAsJsonObject();
			String fieldId = fieldJson.get("id").getAsString();
			String fieldName = fieldJson.get("name").getAsString();
			boolean isCustomField = fieldJson.get("custom").getAsBoolean();
			// Built-in fields are skipped; if two custom fields share a name, the one listed later
			// replaces the earlier one.
			if (isCustomField) {
				mapping.put(fieldName, fieldId);
			}
		}
		return mapping;
	}
}
