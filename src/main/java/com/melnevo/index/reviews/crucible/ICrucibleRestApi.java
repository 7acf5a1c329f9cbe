package com.melnevo.index.reviews.crucible;

import com.melnevo.index.reviews.crucible.data.DetailedReviewData;
import com.melnevo.index.reviews.crucible.data.Repositories;
import com.melnevo.index.reviews.crucible.data.Reviews;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Retrofit description of the used parts of the Crucible REST API. */
public interface ICrucibleRestApi {

	/** Fetches the reviews matching the given predefined filter. */
	@Headers("Accept: application/json")
	@GET("rest-service/reviews-v1/filter/{filter}")
	Call<Reviews> fetchReviews(@Path("filter") EReviewFilterOption filter);

	/** Fetches the details of the review with the given id. */
	@Headers("Accept: application/json")
	@GET("rest-service/reviews-v1/{id}/details")
	Call<DetailedReviewData> fetchDetailedReview(@Path("id") String id);

	/** Fetches the reviews of the project (empty for all) since the given epoch millis. */
	@Headers("Accept: application/json")
	@GET("rest-service/reviews-v1/filter")
	Call<Reviews> fetchReviewsModifiedAfter(@Query("fromDate") long fromMillis, @Query("project") String project);

	/** Fetches the reviews of the project (empty for all) between the given epoch millis. */
	@Headers("Accept: application/json")
	@GET("rest-service/reviews-v1/filter")
	Call<Reviews> fetchReviewsModifiedBetween(@Query("fromDate") long fromMillis, @Query("toDate") long toMillis,
			@Query("project") String project);

	/** Fetches the data of the given user; succeeds only with valid credentials. */
	@Headers("Accept: application/json")
	@GET("rest-service/users-v1/{userName}")
	Call<ResponseBody> attemptToLogin(@Path("userName") String userName);

	/** Fetches the Crucible projects as raw JSON. */
	@Headers("Accept: application/json")
	@GET("rest-service/projects-v1")
	Call<ResponseBody> getProjects();

	/** Fetches the repositories known to Crucible. */
	@Headers("Accept: application/json")
	@GET("rest-service/repositories-v1")
	Call<Repositories> fetchRepositories();
}
