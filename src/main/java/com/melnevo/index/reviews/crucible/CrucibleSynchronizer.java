/*
 * Pulls Crucible review data into the external review index, one run per process call. The run
 * reads the head of the review store to find the newest stored review creation time, builds a REST
 * client from account credentials and any added cookies, and fetches the repository mapping. It
 * then lists reviews modified after that time, either in one query or in week-sized windows, per
 * configured project or for all projects. It fetches details for each listed review and writes the
 * upload and the mapping at the run's start timestamp. crucibleClient is set at the start of each
 * run and used by every fetch helper after it.
 */
package com.melnevo.index.reviews.crucible;

import com.melnevo.index.reviews.crucible.data.DetailedReviewData;
import com.melnevo.index.reviews.crucible.data.Repository;
import com.melnevo.index.reviews.crucible.data.ReviewData;

import java.net.URISyntaxException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This processor fetches new Crucible review data and updates the {@link ExternalReviewIndex}.
 * Supply an initial timestamp to catch matching reviews on the first run.
 * On the next invocation, the processor starts just after the creation time of the
 * latest review stored in the index.
 * For debugging purposes it is possible to limit the query to certain crucible project IDs.
 */
@ASolmeRioProcessor(description = "Synchronizes review data from Crucible.")
public class CrucibleSynchronizer extends SolmeRioProcessorBase {

	/**
	 * In batch mode, more week windows are queried until at least this many reviews are collected
	 * or a window ends at or after the current time.
	 */
	private static final int MINIMUM_NUMBER_OF_REVIEWS_TO_FETCH = 10;

	/**
	 * Filled by addCookie and passed unchanged to every client built in createCrucibleClient;
	 * duplicates are kept in the order they were added.
	 */
	private final List<String> cookieStringList = new ArrayList<>();

	/** The index storing the last update. */
	@ASolmeRioFieldParameter(parameter = "external-review-index", attribute = "raw-store", description = "The index storing raw review data")
	public IStore externalReviewStore;

	/** The option index. */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global", description = "The server option index", optional = false)
	public ServerOptionIndex optionIndex;

	/** Crucible REST client. */
	private CrucibleRestClient crucibleClient;

	/** ID of the account storage must contain account information with this id */
	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account.credentials", description = "The authentification information.")
	public String accountIdentifier;

	/** Earliest timestamp to include on initial retrieval. */
	@ASolmeRioFieldParameter(parameter = "initial", attribute = "timestamp", optional = true, description = "Earliest timestamp to include on initial retrieval.")
	public long initialTimestamp = 1;

	/** Crucible projects included in polling. */
	@ASolmeRioFieldParameter(parameter = "crucible", attribute = "projects", optional = true, description = "Crucible projects included in polling.")
	public String projects = "";

	/** Read timeout in seconds. */
	@ASolmeRioFieldParameter(parameter = "read", attribute = "timeout", optional = true, description = "Read timeout (seconds, default = 300).")
	public int readTimeoutSeconds = 360;

	/** Authentication mode */
	@ASolmeRioFieldParameter(parameter = "authentication", attribute = "mode", optional = true, description = "Authentication Mode")
	public ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/** Number of weeks fetched per batch; values below 1 fetch everything at once. */
	@ASolmeRioFieldParameter(parameter = "batchmode", attribute = "weekstofetch", optional = true, description = "Read timeout (seconds, default = 300).")
	public int weeksToFetch = 0;

	@ASolmeRioParameter(name = "cookie", description = "Adds a cookie.")
	public void addCookie(
			@ASolmeRioAttribute(name = "cookie-string", description = "Cookie string to be parsed") String cookieString) {
		cookieStringList.add(cookieString);
	}

	/** Fetches new reviews and stores them; returns the processing timestamp, or -1 on error. */
	@Override
	public Long process() throws StorageException {
		// Taken before any fetch, so it is both the history timestamp the data is written at and
		// the value returned on success.
		long startOfProcessing = toEpochMillis(LocalDateTime.now());

		// Read outside the try block, so a StorageException here propagates instead of producing
		// -1.
		Optional<Long> lastUpdateTimestamp = getLastUpdateTimestamp();
		try {
			crucibleClient = createCrucibleClient();
			// With nothing stored, initialTimestamp is used; a configured value of 0 or below is
			// raised to 1, the same as the default.
			long beginTimestamp = Math.max(lastUpdateTimestamp.orElse(initialTimestamp), 1L);
			HashMap<String, Repository> repositoryMapping = fetchRepositoryMappings();

			List<String> reviewIdsToProcess = extractReviewIds(fetchReviewsModifiedAfter(beginTimestamp));

			Optional<List<DetailedReviewData>> detailedReviews = fetchDetailedReviews(reviewIdsToProcess);

			// A begin of 1 means a first run with the default or a non-positive initial timestamp,
			// so an empty result here means nothing was found from the earliest possible time.
			if (!detailedReviews.isPresent() && beginTimestamp == 1L) {
				getLogger().error(
						"Could not fetch any reviews at all. This will cause \"no commit found\" errors to be logged in the CrucibleChangePersister.");
			}

			// The mapping is always written, but the upload only when reviews were found, so a run
			// with no new reviews does not replace the stored upload through this call.
			storeDataAtTimestamp(startOfProcessing, repositoryMapping, detailedReviews);

			return startOfProcessing;
		} catch (SolmeRioException | NoSuchElementException | URISyntaxException e) {
			getLogger().error("Error updating reviews!", e);
			return -1L;
		}

	}

	private void storeDataAtTimestamp(long timestamp, HashMap<String, Repository> repositoryMapping,
			Optional<List<DetailedReviewData>> fetchAndStoreDetailedReviews) throws StorageException {
		// Uses the same branch name as getLastUpdateTimestamp, reading the head and writing at the
		// given timestamp.
		ExternalReviewIndex writeableReviewIndex = openReadWriteReviewIndex(timestamp);
		if (fetchAndStoreDetailedReviews.isPresent()) {
			writeableReviewIndex.setCurrentReviewUpload(
					new ReviewUpload(fetchAndStoreDetailedReviews.get(), timestamp));
		}
		writeableReviewIndex.setRepositoryMapping(repositoryMapping);
	}

	private static long toEpochMillis(LocalDateTime timestamp) {
		// The local time is placed in the system default zone, so values differ between machines
		// set to different zones.
		return timestamp.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private CrucibleRestClient createCrucibleClient() throws StorageException, URISyntaxException {
		AccountCredentialsOption accountCredentials = getAccountCredentials();

		// Credentials are looked up again on every run, so changes in the option index take effect
		// on the next process call.
		return new CrucibleRestClient(accountCredentials.url, accountCredentials.username, accountCredentials.password,
				cookieStringList, readTimeoutSeconds, authenticationMode);
	}

	private HashMap<String, Repository> fetchRepositoryMappings() throws SolmeRioException {
		return crucibleClient.fetchRepositoryMapping();
	}

	private ExternalReviewIndex openReadWriteReviewIndex(long timestamp) throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption.readHeadWriteTimestamp("##ext-main-branch##",
				timestamp);

		return new ExternalReviewIndex(
				historyAccess.createStore(externalReviewStore, new SchemaEntry(ExternalReviewIndex.class)));

	}

	/**
	 * Fetches reviews, that have been modified after the given timestamp 
	 *
	 * @param timestamp
	 *            the timestamp to be used
	 */
	private List<ReviewData> fetchReviewsModifiedAfter(long timestamp) throws SolmeRioException {
		// Converts back to local time in the system zone, mirroring toEpochMillis.
		LocalDateTime beginTimestamp = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
		if (weeksToFetch < 1) {
			return fetchReviewsModifiedAfter(beginTimestamp);
		}

		LocalDateTime endTimestamp = beginTimestamp.plusWeeks(weeksToFetch);
		// Later windows are appended with addAll, so this relies on the returned list accepting
		// additions.
		List<ReviewData> reviews = fetchReviewsModifiedBetween(beginTimestamp, endTimestamp);
		// The size counts every window so far. Example with weeksToFetch 2: window B to B+2w
		// yields 4 reviews, so the next window runs from B+2w+1s to B+4w+1s, and the loop
		// continues until there are 10 or more reviews or a window ends at or after now.
		while (reviews.size() < MINIMUM_NUMBER_OF_REVIEWS_TO_FETCH && endTimestamp.isBefore(LocalDateTime.now())) {
			beginTimestamp = endTimestamp.plusSeconds(1);
			endTimestamp = beginTimestamp.plusWeeks(weeksToFetch);
			reviews.addAll(fetchReviewsModifiedBetween(beginTimestamp, endTimestamp));
		}

		return reviews;
	}

	private List<ReviewData> fetchReviewsModifiedBetween(LocalDateTime beginTimestamp, LocalDateTime endTimestamp)
			throws SolmeRioException {
		// An empty project setting queries all projects at once; otherwise there is one query per
		// parsed project id, and the results are concatenated in project order.
		if (StringUtils.isEmpty(projects)) {
			return crucibleClient.fetchReviewsModifiedBetween(beginTimestamp, endTimestamp);
		} else {
			List<ReviewData> reviews = new ArrayList<>();
			for (String project : parseProjectConfigurationString(projects)) {
				reviews.addAll(crucibleClient.fetchReviewsModifiedBetween(beginTimestamp, endTimestamp, project));
			}

			return reviews;
		}

	}

	/**
	 * Fetches reviews, that have been modified after the given timestamp 
	 *
	 * @param timestamp
	 *            the timestamp to be used
	 */
	private List<ReviewData> fetchReviewsModifiedAfter(LocalDateTime timestamp) throws SolmeRioException {

		// Same project handling as fetchReviewsModifiedBetween, but with no upper bound on the
		// time.
		if (StringUtils.isEmpty(projects)) {
			return crucibleClient.fetchReviewsModifiedAfter(timestamp);
		} else {
			List<ReviewData> reviews = new ArrayList<>();
			for (String project : parseProjectConfigurationString(projects)) {
				reviews.addAll(crucibleClient.fetchReviewsModifiedAfter(timestamp, project));
			}

			return reviews;
		}

	}

	private Optional<List<DetailedReviewData>> fetchDetailedReviews(List<String> reviewIds) throws SolmeRioException {
		// An empty list maps to an empty Optional, which process treats as having no upload to
		// store.
		if (reviewIds.isEmpty()) {
			return Optional.empty();
		}
		// One detail request is made per id, in list order; a failure on any id aborts the run
		// before anything is stored.
		return Optional.of(CollectionUtils.mapWithException(reviewIds, crucibleClient::fetchDetailedReview));
	}

	private static LocalDateTime getLatestTime(LocalDateTime time, LocalDateTime otherTime) {
		// On equal times, otherTime is returned, which is the same value.
		if (time.isAfter(otherTime)) {
			return time;
		}
		return otherTime;
	}

	private static List<String> extractReviewIds(List<? extends ReviewData> reviews) {
		// Keeps the order of the fetched review list.
		return CollectionUtils.map(reviews, ReviewData::getId);
	}

	private Optional<Long> getLastUpdateTimestamp() throws StorageException {
		// Read-only access to the head of the same branch that storeDataAtTimestamp writes to.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHead("##ext-main-branch##");
		ExternalReviewIndex readOnlyIndex = new ExternalReviewIndex(
				historyAccess.createStore(externalReviewStore, new SchemaEntry(ExternalReviewIndex.class)));

		ReviewUpload commit = readOnlyIndex.getCurrentReviewUpload();
		// Null means no upload has ever been stored, so process falls back to initialTimestamp.
		if (commit == null) {
			return Optional.empty();
		}
		return Optional.of(extractLatestTimestamp(commit.getDetailedReviewData()));
	}

	private static long extractLatestTimestamp(List<DetailedReviewData> detailedReviews) {
		// Reduces to the latest creation date among the stored reviews.
		Optional<LocalDateTime> latestTime = detailedReviews.stream().map(review -> review.getCreateDate())
				.reduce(CrucibleSynchronizer::getLatestTime);

		if (!latestTime.isPresent()) {
			// A stored but empty review list makes the next query start from the current time.
			return toEpochMillis(LocalDateTime.now());
		} else {
			// Adds one millisecond. Example: a latest creation at T ms gives a begin of T+1, so a
			// review created exactly at T is not matched by the after-T+1 query again.
			return toEpochMillis(latestTime.get()) + 1;
		}
	}

	public AccountCredentialsOption getAccountCredentials() throws StorageException {
		// Resolves the multi-option registered under account.credentials whose id is
		// accountIdentifier, taken from the server option index.
		return ServerOptionRegistry.getInstance().getServerMultiOption("account.credentials", accountIdentifier,
				AccountCredentialsOption.class, optionIndex);
	}

	public static List<String> parseProjectConfigurationString(String projectConfigString) {
		// Splits on commas and trims whitespace around them; example "A, B,,C" becomes A, B, an
		// empty string and C, and the filter then drops the empty entry, leaving A, B and C.
		String[] projectIds = projectConfigString.split("\\s*,\\s*");
		return CollectionUtils.filter(Arrays.asList(projectIds), projectId -> !StringUtils.isEmpty(projectId));
	}
}
