package com.melnevo.index.reviews.crucible;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.melnevo.index.reviews.crucible.data.DetailedReviewData;
import com.melnevo.index.reviews.crucible.data.ProjectData;
import com.melnevo.index.reviews.crucible.data.ProjectDatas;
import com.melnevo.index.reviews.crucible.data.Repositories;
import com.melnevo.index.reviews.crucible.data.Repository;
import com.melnevo.index.reviews.crucible.data.ReviewData;
import com.melnevo.index.reviews.crucible.data.Reviews;
import com.melnevo.index.utils.RestClientUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** REST-API client for communicating with Crucible. */
public class CrucibleRestClient {
	/**
	 * ISO-8601 with milliseconds and a numeric offset, e.g. 2020-01-02T03:04:05.678+0100.
	 */
	private static final String ISO_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";
	private final ICrucibleRestApi crucibleRestApi;
	/**
	 * Second API instance without a Gson converter, used where raw response bodies must be read or
	 * checked before parsing.
	 */
	private ICrucibleRestApi crucibleRestApiWithoutObjectMapper;
	private final String url;
	private final String userName;
	private final String password;

	/**
	 * Constructor
	 *
	 * @param readTimeoutSeconds
	 *            the time in seconds after which a read attempt times out
	 * @param authenticationMode
	 *            the used authentication mode
	 * @throws URISyntaxException
	 *             if the passed URL is invalid
	 */
	public CrucibleRestClient(String url, String userName, String password, List<String> cookieStringList,
							  int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode)
			throws URISyntaxException {
		// Retrofit requires a base URL ending in a slash; relative endpoint paths would otherwise
		// drop the last path segment.
		this.url = StringUtils.ensureEndsWith(url, "/");
		this.userName = userName;
		this.password = password;

		crucibleRestApi = createCrucibleRestApi(cookieStringList, readTimeoutSeconds, authenticationMode);
		crucibleRestApiWithoutObjectMapper = createCrucibleRestApiWithoutObjectMapper(cookieStringList,
				readTimeoutSeconds, authenticationMode);
	}

	/**
	 * Fetches all reviews from the server.
	 *
	 * @return A List of all {@link ReviewData} entries.
	 */
	public List<ReviewData> fetchAllReviews() throws SolmeRioException {
		try {
			Response<Reviews> response = crucibleRestApi.fetchReviews(EReviewFilterOption.ALL_REVIEWS).execute();
			throwErrorOnUnsuccessfulResponse(response);

			// The body is assumed present after a successful response.
			return response.body().getReviewData();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Fetches detailed review data for the given review id. */
	public DetailedReviewData fetchDetailedReview(String id) throws SolmeRioException {
		try {
			Response<DetailedReviewData> response = crucibleRestApi.fetchDetailedReview(id).execute();
			throwErrorOnUnsuccessfulResponse(response);

			return response.body();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Fetches all reviews that were modified after the given timestamp.
	 *
	 * @param timestamp
	 *            The timestamp after which reviews are considered.
	 * @param project
	 *            The project to fetch reviews from. Send empty string if no project should be defined.
	 * @return A List of all {@link ReviewData} entries.
	 */
	public List<ReviewData> fetchReviewsModifiedAfter(LocalDateTime timestamp, String project) throws SolmeRioException {
		try {
			// The timestamp is interpreted in the JVM's default time zone before conversion to
			// epoch milliseconds.
			Response<Reviews> response = crucibleRestApi.fetchReviewsModifiedAfter(convertToEpochMillis(timestamp), project).execute();
			throwErrorOnUnsuccessfulResponse(response);

			return response.body().getReviewData();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Attempts to log in, throws if the login failed. */
	public void attemptToLogin() throws ConnectorValidationException {
		try {
			// Uses the raw-body API so a login response that is not JSON does not fail on
			// conversion.
			Response<ResponseBody> response = crucibleRestApiWithoutObjectMapper.attemptToLogin(userName).execute();
			if (!response.isSuccessful()) {
				int responseCode = response.code();
				String errorMessage = "Unable to log in (HTTP Status Code " + responseCode + "). ";
				// Status codes are mapped to a likely cause; all paths inside this block throw.
				switch (responseCode) {
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					throw new ConnectorValidationException(
							errorMessage + "This is most likely due to an invalid user/password combination.");
				case HttpURLConnection.HTTP_FORBIDDEN:
					throw new ConnectorValidationException(
							errorMessage + "This is most likely due to an unsupported authentication mode.");
				case HttpURLConnection.HTTP_NOT_FOUND:
					throw new ConnectorValidationException(errorMessage + "This is most likely due to an invalid URL.");
				default:
					throw new ConnectorValidationException(errorMessage
							+ "This could be caused by an invalid user/password combination or by an unsupported authentication mode.");
				}
			}

		} catch (IOException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Fetches all reviews that were modified after the given timestamp.
	 *
	 * @param timestamp
	 *            The timestamp after which reviews are considered.
	 * @return A List of all {@link ReviewData} entries.
	 */
	public List<ReviewData> fetchReviewsModifiedAfter(LocalDateTime timestamp) throws SolmeRioException {
		// An empty project string means no project filter.
		return fetchReviewsModifiedAfter(timestamp, "");
	}

	/**
	 * Fetches all reviews that were modified between the given timestamps.
	 *
	 * @param fromTimestamp
	 *            The timestamp after which reviews are considered.
	 * @param toTimestamp
	 *            The timestamp before which reviews are considered.
	 * @param project
	 *            The project to fetch reviews from. Send empty string if no project should be defined.
	 * @return A List of all {@link ReviewData} entries.
	 */
	public List<ReviewData> fetchReviewsModifiedBetween(LocalDateTime fromTimestamp, LocalDateTime toTimestamp, String project)
			throws SolmeRioException {
		try {
			// Both bounds are converted in the JVM's default zone, so the range shifts if the
			// server runs in another zone.
			Response<Reviews> response = crucibleRestApi
					.fetchReviewsModifiedBetween(convertToEpochMillis(fromTimestamp), convertToEpochMillis(toTimestamp), project)
					.execute();
			throwErrorOnUnsuccessfulResponse(response);

			return response.body().getReviewData();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Fetches the most up-to-date {@link Repository} information from the Crucible instance and builds map of
	 * repository name -> {@link Repository} instance.
	 */
	public HashMap<String, Repository> fetchRepositoryMapping() throws SolmeRioException {
		try {
			Response<Repositories> response = crucibleRestApi.fetchRepositories().execute();
			throwErrorOnUnsuccessfulResponse(response);
			Repositories repositories = response.body();

            // Throws IllegalStateException if two repositories share a name; the copy guarantees a
            // mutable HashMap.
            return new HashMap<>(repositories.getRepository().stream()
                    .collect(Collectors.toMap(Repository::getName, Function.identity())));
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Fetches all reviews that were modified between the given timestamps.
	 *
	 * @param fromTimestamp
	 *            The timestamp after which reviews are considered.
	 * @param toTimestamp
	 *            The timestamp before which reviews are considered.
	 * @return A List of all {@link ReviewData} entries.
	 */
	public List<ReviewData> fetchReviewsModifiedBetween(LocalDateTime fromTimestamp, LocalDateTime toTimestamp)
			throws SolmeRioException {
		return fetchReviewsModifiedBetween(fromTimestamp, toTimestamp, "");
	}

	/** Returns the Crucible projects */
	public List<String> getProjects() throws ConnectorValidationException {
		try {
			// Fetched as a raw body so an HTML login or error page can be detected and shown
			// instead of causing a parse failure.
			Response<ResponseBody> response = crucibleRestApiWithoutObjectMapper.getProjects().execute();

			if (!response.isSuccessful()) {
				throw new ConnectorValidationException(
						"Could not connect to review API (HTTP Status Code " + response.code() + ").");
			}
			String body = response.body().string();
			// A successful status with a non-JSON body, e.g. a proxy page, is reported with the
			// full body text.
			if (!JsonUtils.isValidJson(body)) {
				throw new ConnectorValidationException(
						"Could not connect to review API. The following response was returned trying to fetch all projects:\n" + body);
			}

			Gson gson = createDateParsingGson();
			ProjectDatas projects = gson.fromJson(body, ProjectDatas.class);
            // Only project keys are returned; these are what the configured project list is
            // compared against.
            return CollectionUtils.map(projects.getProjectData(), ProjectData::getKey);
        } catch (IOException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Throws a {@link SolmeRioException} if the passed response was unsuccessful. */
	private static void throwErrorOnUnsuccessfulResponse(Response<?> response) throws SolmeRioException {
		if (!response.isSuccessful()) {
			String message = "An error occurred while trying to access reviews! HTTP Status Code " + response.code();
			try {
				// The error body is included when readable; if reading fails the status code alone
				// is reported.
				String errorBody = response.errorBody().string();
				message += "\nError body:\n" + errorBody;
			} catch (IOException ignored) {
				// the exception is thrown without the error body
			}
			throw new SolmeRioException(message);
		}
	}

	/** Creates the {@link ICrucibleRestApi} used for querying crucible. */
	private ICrucibleRestApi createCrucibleRestApi(List<String> cookieStringList, int readTimeoutSeconds,
			ERestClientAuthenticationMode authenticationMode) throws URISyntaxException {
		OkHttpClient client = RestClientUtils
				.createHttpClient(url, userName, password, cookieStringList, readTimeoutSeconds, authenticationMode);
		Gson gson = createDateParsingGson();

		Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(client)
				.addConverterFactory(GsonConverterFactory.create(gson)).build();
		return retrofit.create(ICrucibleRestApi.class);
	}

	/**
	 * Creates the {@link ICrucibleRestApi} used for querying crucible. Allows to get data in a string format that can't
	 * be passed to Gson (Doesn't set the convertor factory).
	 */
	private ICrucibleRestApi createCrucibleRestApiWithoutObjectMapper(List<String> cookieStringList,
			int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode) throws URISyntaxException {
		OkHttpClient client = RestClientUtils
				.createHttpClient(url, userName, password, cookieStringList, readTimeoutSeconds, authenticationMode);

		Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(client).build();
		return retrofit.create(ICrucibleRestApi.class);
	}

	/** Converts the given {@link LocalDateTime} into millis (epoch time). */
	private static long convertToEpochMillis(LocalDateTime fromTimestamp) {
		// Conversion uses the JVM default zone; around a daylight-saving gap or overlap the local
		// time is shifted or resolved to the earlier offset.
		return fromTimestamp.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** Creates an {@link com.google.gson.Gson} for deserializing JSON to LocalDateTime in the given {@link #ISO_DATE_FORMAT_STRING}. */
	private static Gson createDateParsingGson() {
		// Lenient parsing tolerates slightly malformed JSON from the server.
		return new GsonBuilder()
				.registerTypeAdapter(LocalDateTime.class, new JsonDeserializerLocalDateTime()).setLenient()
				.create();
	}

	/**
	 * Parses timestamps with their offset, then drops the offset, keeping the wall-clock time as
	 * written by the server rather than converting it to the local zone.
	 */
	private static final class JsonDeserializerLocalDateTime implements JsonDeserializer<LocalDateTime> {
		@Override
		public LocalDateTime deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext)
				throws JsonParseException {
			// Throws if the value is not a string primitive or does not match the pattern.
			return ZonedDateTime.parse(json.getAsJsonPrimitive().getAsString(), DateTimeFormatter.ofPattern(ISO_DATE_FORMAT_STRING))
					.toLocalDateTime();
        }
	}
}
