package com.melnevo.index.repository.artifactory;

import com.melnevo.core.rest.HttpClientUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A very basic client for interacting with an Artifactory server.
 */
public class SimpleArtifactoryClient {

	/** The last path component of the Artifactory REST API. */
	private static final String API_PATH_PREFIX = "artifactory";

	/** The timeout in milliseconds. */
	private static final int TIMEOUT_MILLI_SECONDS = 10 * 1000;

	/** Formatter used to parse the timestamp in the JSON response. */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

	private final String username;
	private final String password;
	/** The base url of the Artifactory instance. Ends in '{@value #API_PATH_PREFIX}/'. */
	private final String baseUrl;

	public SimpleArtifactoryClient(String baseUrl, String username, String password) {
		this.baseUrl = correctBaseUrl(baseUrl);
		this.username = username;
		this.password = password;
	}

	private static String correctBaseUrl(String baseUrl) {
		baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
		baseUrl = StringUtils.ensureEndsWith(baseUrl, API_PATH_PREFIX + "/");
		return baseUrl;
	}

	/** Checks that the repository exists. */
	public boolean repositoryExists(String repositoryName) throws RepositoryException {
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder(TIMEOUT_MILLI_SECONDS).build()) {
			CloseableHttpResponse response = HttpClientUtils.executeGet(client, createUrlBuilder("api/repositories"),
					createContext());
			checkStatusCode(response);
			RepositoryData[] datas = JsonUtils.deserializeFromJSON(EntityUtils.toString(response.getEntity()),
					RepositoryData[].class);
			// Repository names are compared exactly, including case.
			return Arrays.stream(datas).filter(data -> repositoryName.equals(data.key)).findAny().isPresent();
		} catch (URISyntaxException | IOException | SolmeRioException e) {
			throw new RepositoryException(e);
		}
	}

	private static void checkStatusCode(CloseableHttpResponse response) throws RepositoryException {
		HttpClientUtils.checkStatusCode(response.getStatusLine(), "Artifactory", RepositoryException::new);
	}

	private URIBuilder createUrlBuilder(String suffix) throws RepositoryException {
		try {
			URIBuilder builder = new URIBuilder(baseUrl);
			// The suffix is appended to the existing path instead of replacing it, so
			// "api/repositories" resolves below ".../artifactory/" and any context path in the
			// base URL is kept.
			builder.setPath(builder.getPath() + suffix);
			return builder;
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	private HttpClientContext createContext() throws RepositoryException {
		try {
			return HttpClientUtils.getContext(baseUrl, username, password, null);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	/** Fetches the artifact located at the given path in the given repository. */
	public byte[] getArtifact(String repository, String path) throws RepositoryException {
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder(TIMEOUT_MILLI_SECONDS).build()) {
			CloseableHttpResponse response = HttpClientUtils.executeGet(client,
					createUrlBuilder(repository + "/" + path), createContext());
			checkStatusCode(response);
			// The whole artifact body is read into memory.
			return EntityUtils.toByteArray(response.getEntity());
		} catch (URISyntaxException | IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Searches the repository for artifacts fulfilling the filter criteria. */
	public List<ItemData> findItems(String repository, List<String> nameSearchPatterns,
			List<String> pathSearchPatterns, long startTimestamp) throws RepositoryException {
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder(TIMEOUT_MILLI_SECONDS).build()) {
			List<String> subQueryParts = new ArrayList<>();
			// Every value spliced into the AQL text goes through escapeJsonString; without it a
			// quote in a repository name or pattern would end the JSON string literal and change
			// the query.
			subQueryParts.add("{\"repo\":{\"$eq\":\"" + escapeJsonString(repository) + "\"}}");

			// An empty pattern list adds no constraint at all rather than an empty "$or", so empty
			// means "match any name".
			if (!nameSearchPatterns.isEmpty()) {
				subQueryParts.add(makeOrQuery(CollectionUtils.map(nameSearchPatterns,
						pattern -> "{\"name\":{\"$match\": \"" + escapeJsonString(pattern) + "\"}}")));
			}
			if (!pathSearchPatterns.isEmpty()) {
				subQueryParts.add(makeOrQuery(CollectionUtils.map(pathSearchPatterns,
						pattern -> "{\"path\":{\"$match\": \"" + escapeJsonString(pattern) + "\"}}")));
			}

			// The start time is rendered in the system default zone with its offset, so the
			// instant compared is the same whatever the zone. The comparison is strict: an item
			// created exactly at startTimestamp is not returned.
			subQueryParts.add("{\"created\": {\"$gt\": \""
					+ DATE_FORMATTER.format(Instant.ofEpochMilli(startTimestamp).atZone(ZoneId.systemDefault())) + "\"}}");
			// All parts are joined under "$and"; the repository and creation-time parts are always
			// present, so the list is never empty.
			String aql = "items.find({\"$and\": [" + StringUtils.concat(subQueryParts, ",")
					+ "]}).include(\"path\", \"name\", \"repo\", \"created\")";
			CloseableHttpResponse response = HttpClientUtils.executePost(client,
					createUrlBuilder("api/search/aql"), createContext(), aql);
			checkStatusCode(response);
			ItemQueryResultData resultData = JsonUtils.deserializeFromJSON(EntityUtils.toString(response.getEntity()),
					ItemQueryResultData.class);
			// Copied into an ArrayList so callers receive a modifiable list instead of a
			// fixed-size array view.
			return new ArrayList<>(Arrays.asList(resultData.results));
		} catch (URISyntaxException | IOException | SolmeRioException e) {
			throw new RepositoryException(e);
		}
	}

	/** Escapes backslashes and quotes so the value can be embedded in a JSON string literal of the query. */
	private static String escapeJsonString(String value) {
		// Null passes through unchanged and would then be concatenated as the text "null".
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String makeOrQuery(List<String> subQueries) {
		// A single pattern is returned as is, avoiding a one-element "$or" wrapper.
		if (subQueries.size() == 1) {
			return subQueries.get(0);
		}

		return "{\"$or\": [" + StringUtils.concat(subQueries, ",") + "]}";
	}

	/** Result data structure. */
	public static class ItemData {

		/**
		 * The path component of the item without the name, i.e. fully qualified path is {@link #path} + "/" +
		 * {@link #name}.
		 */
		public String path;

		/** The name of the item. */
		public String name;

		/** The creation timestamp in ISO format. */
		public String created;

		/** Return the creation date as UNIX timestamp in milli seconds. */
		public long getCreationTimestamp() {
			// Parsing requires an offset in the text; a null or offset-less value throws at this
			// point.
			return Instant.from(DATE_FORMATTER.parse(created)).toEpochMilli();
		}

		/** Returns the full path. */
		public String getFullPath() {
			return path + "/" + name;
		}
	}

	private static class ItemQueryResultData {
		@SuppressWarnings("unused")
		public ItemData[] results;
	}

	private static class RepositoryData {
		/** The repository name. */
		public String key;
	}

}
