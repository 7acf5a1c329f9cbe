package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The interface for the Gerrit REST API provided by the {@link GerritRestClient}.
 */
public interface IGerritRestApi {

	/** Header key/value that represents that we accept application/json responses. */
	String ACCEPT_JSON_HEADER = "accept: application/json";

	/** Header key/value that represents that we issue requests with an application/json body. */
	String CONTENT_TYPE_JSON_HEADER = "content-type: application/json";

	/**
	 * Obtains a list of projects from Gerrit as a JSON string.
	 * We explicitly return a ResponseBody here, because Gerrit responses begin with a sanity string, that first needs
	 * to be sanitized.
	 */
	@GET("a/projects/")
	@Headers({CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER})
	Call<ResponseBody> getProjects();

	/**
	 * Queries changes from Gerrit.
	 */
	@GET("a/changes/")
	@Headers({CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER})
	Call<List<ChangeInfo>> queryChanges(@Query(value="q", encoded=true) String query);

	/**
	 * Queries a specific change together with its revisions from Gerrit.
	 */
	@GET("a/changes/{changeId}/?o=ALL_REVISIONS")
	@Headers({CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER})
	Call<ChangeInfo> getChange(@Path("changeId") String changeId);

	/**
	 * Adds the labels contained in the review object to the revision specified by changeId and commitHash.
	 */
	@POST("a/changes/{changeId}/revisions/{commitHash}/review")
	@Headers({CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER})
	Call<ReviewInfo> uploadReview(@Path("changeId") String changeId, @Path("commitHash") String commitHash,
			@Body ReviewInput reviewInput);

}
