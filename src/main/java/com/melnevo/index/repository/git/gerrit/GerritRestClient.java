package com.melnevo.index.repository.git.gerrit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.utils.RestClientBase;
import com.melnevo.index.utils.RestClientUtils;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Rest client for accessing the Gerrit rest API.
 */
public class GerritRestClient extends RestClientBase {

	/** The media type for JSON responses. */
	private static final String JSON_MEDIA_TYPE = "text/json";

	/** The Gerrit API returns JSON data always starting with the following string. */
	private static final String JSON_BUG_PREFIX = ")]}'\n";

	/** The name registered in {@link ERepositoryConnector}. */
	private static final String GERRIT = ERepositoryConnector.GERRIT.getReadableName();

	/** The api to use. */
	private final IGerritRestApi gerritRestApi;

	/** Rest api without json object mapper to process responses in json format without the prefix {@link #JSON_BUG_PREFIX}. */
	private final IGerritRestApi gerritRestApiWithoutObjectMapper;

	/** Constructor. */
	public GerritRestClient(String url, String userName, String password,
			List<String> cookieStringList, int readTimeoutSeconds,
			ERestClientAuthenticationMode authenticationMode) throws URISyntaxException {
		super(url, userName, password);

		gerritRestApi = createGerritRestApi(cookieStringList, readTimeoutSeconds, authenticationMode);
		gerritRestApiWithoutObjectMapper = createGerritRestApiWithoutObjectMapper(cookieStringList, readTimeoutSeconds,
				authenticationMode);
	}

	/** Return all projects from Gerrit. */
	public Collection<ProjectInfo> getProjects() throws ConnectorValidationException {
		try {
			Response<ResponseBody> response = gerritRestApiWithoutObjectMapper.getProjects().execute();
			if (!response.isSuccessful()) {
				throw new ConnectorValidationException("Could not connect to review API! HTTP Status Code " + response.code());
			} else {
				// The interceptor has already removed the leading ")]}'\n" line by this point, so
				// the body can be checked as plain JSON.
				String body = response.body().string();
				// A successful HTTP status with a non-JSON body, such as a login page, is reported
				// with the body included, instead of letting Gson fail.
				if (!JsonUtils.isValidJson(body)) {
					throw new ConnectorValidationException("Could not connect to review API! The following response was returned trying to fetch all projects:\n"
							+ body);
				}

				Gson gson = new GsonBuilder().create();
				// Gerrit returns projects as an object keyed by name. Only the values are
				// returned, and the keys are dropped.
				Map<String, ProjectInfo> projects = gson.fromJson(body, getStringToProjectInfoMapType());
				return projects.values();
			}
		} catch (IOException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Returns a Java type describing {@code Map<String, ProjectInfo>}.
	 */
	private static Type getStringToProjectInfoMapType() {
		// A hand-made ParameterizedType gives Gson the generic Map type without a TypeToken. The
		// null owner is used because Map is a top-level type.
		return new ParameterizedType() {
			@Override
			public Type getRawType() {
				return Map.class;
			}

			@Override
			public Type getOwnerType() {
				return null;
			}

			@Override
			public Type[] getActualTypeArguments() {
				return new Type[]{String.class, ProjectInfo.class};
			}
		};
	}

	/** Return all open changes for the given project. */
	public List<ChangeInfo> getOpenChanges(String projectId) throws SolmeRioException {
		try {
			// The query text is sent pre-encoded, so the "+" joining the two terms reaches Gerrit
			// literally. A projectId containing reserved characters must already be escaped by the
			// caller.
			Response<List<ChangeInfo>> response = gerritRestApi.queryChanges("status:open+project:" + projectId).execute();
			RestClientUtils.throwErrorOnUnsuccessfulResponse(response, GERRIT);
			return response.body();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Adds the labels contained in the reviewInput to revision specified by the changeId and commitHash.
	 *
	 * @return the labels that were actually added
	 */
	public Map<String, String> uploadReview(String changeId, String commitHash, ReviewInput reviewInput) throws SolmeRioException {
		try {
			Response<ReviewInfo> response = gerritRestApi.uploadReview(changeId, commitHash, reviewInput).execute();
			RestClientUtils.throwErrorOnUnsuccessfulResponse(response, GERRIT);
			// Only the labels from ReviewInfo are returned, keyed by label name.
			return response.body().labels;
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Creates a Gerrit rest api using a GSON converter for processing the JSON response data.
	 *
     * @param cookieStringList A list of cookies added to each request.
     * @param readTimeoutSeconds Timeout in seconds for reading a response from Gerrit.
	 */
	private IGerritRestApi createGerritRestApi(
            List<String> cookieStringList, int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode)
			throws URISyntaxException {
		OkHttpClient client = RestClientUtils.createHttpClient(url, userName, password,
				cookieStringList, readTimeoutSeconds, authenticationMode,
				GerritRestClient::jsonBugfixInterceptor);
		Gson gson = new GsonBuilder()
			    .create();
		Retrofit retrofit = new Retrofit.Builder()
			    .baseUrl(url)
			    .client(client)
			    .addConverterFactory(GsonConverterFactory.create(gson))
			    .build();

		return retrofit.create(IGerritRestApi.class);
	}

	/**
	 * Interceptor that strips the invalid JSON prefix {@link #JSON_BUG_PREFIX} from Gerrit's responses.
	 */
	private static okhttp3.Response jsonBugfixInterceptor(Interceptor.Chain chain) throws IOException {
		// The whole body is read into memory to strip the prefix, so the original stream is
		// consumed. A new body must therefore be built every time, even when no prefix is present.
		okhttp3.Response response = chain.proceed(chain.request());
		String body = response.body().string();
		// The prefix is removed only when it appears at the very start of the body. Any other body
		// passes through unchanged.
		if (body.startsWith(JSON_BUG_PREFIX)) {
			body = body.substring(JSON_BUG_PREFIX.length());
		}
		return response.newBuilder()
				.body(ResponseBody.create(MediaType.parse(JSON_MEDIA_TYPE), body))
				.build();
	}

	/**
	 * Creates a gerrit rest api without using a GSON converter for processing responses in json format.
	 *
     * @param cookieStringList A list of cookies added to each request.
     * @param readTimeoutSeconds Timeout in seconds for reading a response from Gerrit.
	 */
	private IGerritRestApi createGerritRestApiWithoutObjectMapper(
            List<String> cookieStringList, int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode)
			throws URISyntaxException {
		// This client uses the same prefix-stripping interceptor. Without a converter, callers
		// receive the raw ResponseBody, which lets getProjects check the body before parsing it.
		OkHttpClient client = RestClientUtils.createHttpClient(url, userName, password,
				cookieStringList, readTimeoutSeconds, authenticationMode,
				GerritRestClient::jsonBugfixInterceptor);
		Retrofit retrofit = new Retrofit.Builder()
			    .baseUrl(url)
			    .client(client)
			    .build();
		return retrofit.create(IGerritRestApi.class);
	}

}
