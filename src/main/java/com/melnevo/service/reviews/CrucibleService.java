/*
 * Answers read-only GET queries about code reviews kept in project indexes, choosing a single mode
 * by which parameter is present: paths first, then reviewId, then showAllReviews, then commits,
 * and otherwise whether a Crucible connector is configured. Path and commit queries map files at
 * revisions to review ids through FileInRevisionIndex, then load the reviews from ReviewIndex via
 * readActiveReviews, which drops deleted ones. Each review-side index is opened at the head of the
 * branch named by the query's history option, while repository log indexes and the meta index get
 * a null option. Every result is returned as JSON in an HttpResult.
 */
package com.melnevo.service.reviews;

import com.melnevo.index.reviews.crucible.FileInRevision;
import com.melnevo.index.reviews.crucible.FileInRevisionIndex;
import com.melnevo.index.reviews.crucible.ReviewIndex;
import com.melnevo.index.reviews.crucible.data.DetailedReviewData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ECodeReviewTool;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A Crucible service for other tools within Melnevo. This class enables querying information from the {@link ReviewIndex}.
 */
@ASolmeRioService(id = "crucible", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows querying crucible reviews over melnevo. All returned data is JSON encoded." +
        "This service can be used in a number of ways:" +
        "<ol><li>determine whether a connector to a code review tool is configured for the project: call service " +
        "without parameters. Returns true or false, JSON encoded.</li><li>get reviews for a list of paths and " +
        "(optionally) revisions: specify the paths parameter. Returns for each path a pair of lists. The first list " +
        "contains IDs of reviews in progress, the second list IDs of completed reviews. Does not return Ids of " +
        "dead/abandoned reviews.</li><li>for each commit of a list of commit descriptors: get all non-dead/abandoned" +
        " reviews containing a reference to that commit. Specify the commits parameter. Returns a list of sets of " +
        "reviewIds in the same order as the parameter.</li><li>get details of one review (even if it is " +
        "dead/abandoned): specify the reviewId parameter. Returns a DetailedReviewData.</li><li>retrieve the " +
        "complete content of the review store: specify the showAllReviews parameter. Returns a PairList (reviewId, " +
        "DetailedReviewData). Warning: Will take a long time on large stores.</li></ol>")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "reviews", description = "Returns the queried review or " +
        "review ids.")
@ASolmeRioServiceParameterDocs({@ASolmeRioServiceParameterDoc(name = CrucibleService.SERVICE_PARAM_PATHS, methods = EHttpMethod.GET, description =
        "A JSON encoded list of pairs" +
                "<path,revision>. (revision may be null)",
        required = false),
        @ASolmeRioServiceParameterDoc(name = CrucibleService.SERVICE_PARAM_COMMITS, methods = EHttpMethod.GET, description = "A list of commit " +
                "descriptors.",
                required = false),
        @ASolmeRioServiceParameterDoc(name = CrucibleService.SERVICE_PARAM_SHOW_ALL_REVIEWS, methods =
                EHttpMethod.GET, description = "A boolean parameter", required = false),
        @ASolmeRioServiceParameterDoc(name = CrucibleService.SERVICE_PARAM_REVIEW_ID, methods =
                EHttpMethod.GET, description = "The crucible ID of a review.", required = false)})
public class CrucibleService extends SolmeRioServiceBase {

    /**
     * The list of commits parameter name.
     */
    protected static final String SERVICE_PARAM_COMMITS = "commits";
    /**
     * The parameter flag to fetch details of a single review.
     */
    protected static final String SERVICE_PARAM_REVIEW_ID = "reviewId";
    /**
     * The paths parameter name.
     */
    protected static final String SERVICE_PARAM_PATHS = "paths";
    /**
     * The parameter flag to fetch all reviews.
     */
    protected static final String SERVICE_PARAM_SHOW_ALL_REVIEWS = "showAllReviews";

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        // Permission and method are checked before any parameter is read, so a rejected request
        // never opens an index.
        getPermissions().checkRead();
        query.checkMethod(EHttpMethod.GET);

        // Only the branch name of this option is used below; each review index is read at the head
        // of that branch.
        HistoryAccessOption historyOption = determineHistoryOption(query);

        String jsonPathList = query.getStringParameter(SERVICE_PARAM_PATHS);
        // An empty paths value counts as absent and falls through to the next mode.
        if (jsonPathList != null && !jsonPathList.isEmpty()) {
            try {
                // The paths parameter wins over every other parameter. A SolmeRioException raised
                // while parsing it becomes a 400 ServiceException here. A non-list element makes
                // the parser throw a BadRequestException, which passes through this catch
                // unchanged.
                return getReviewsForPathsWithRevisions(parsePathList(jsonPathList), historyOption, query);
            } catch (SolmeRioException e) {
                // Malformed JSON is reported to the caller as a client error with status 400.
                throw new ServiceException("could not deserialize paths parameter.", e, 400);
            }
        }

        String reviewId = query.getStringParameter(SERVICE_PARAM_REVIEW_ID);
        if (!StringUtils.isEmpty(reviewId)) {
            return getDetailsForSingleReview(reviewId, historyOption);
        }

        // Only the presence of the key matters, so any value, even false, returns the whole store.
        if (query.getParameters().containsKey(SERVICE_PARAM_SHOW_ALL_REVIEWS)) {
            return getAllReviews(historyOption);
        }

        List<String> commitDescriptors = query.getStringListParameter(SERVICE_PARAM_COMMITS);
        // An absent commits parameter falls through to the connector check, while a present one
        // that yields no commits returns FAILURE instead of an empty list.
        if (commitDescriptors != null) {
            List<CommitDescriptor> commits = parseCommits(commitDescriptors);
            if (commits.isEmpty()) {
                return FAILURE;
            }
            return getReviewsForCommits(commits, historyOption);
        }

        // With none of the four parameters given, the response is just a JSON true or false.
        return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(isCodeReviewConnectorEnabledForProject()));
    }

    /**
     * Returns a list of all reviews.
     */
    private HttpResult getAllReviews(HistoryAccessOption historyAccessOption) throws StorageException {
        String branchName = historyAccessOption.getBranchName();
        // The index is opened at the head of the branch, not at the timestamp the history option
        // may carry.
        ReviewIndex reviewIndex = openProjectIndex(ReviewIndex.class,
                HistoryAccessOption.readHead(branchName));

        // All entries are serialized without filtering, so deleted reviews appear here, unlike the
        // path and commit modes.
        return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(reviewIndex.getAllEntries()));
    }

    /**
     * Determines whether a code review connector is configured for the project.
     */
    private boolean isCodeReviewConnectorEnabledForProject() throws StorageException {
        // The meta index is not branch dependent, so no history option is passed.
        MetaIndex projectMetaIndex = getProjectStorageSystem().openProjectIndex(MetaIndex.class, null);
        ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
        // A connector matches when its type string equals the readable name of the CRUCIBLE tool;
        // with no connectors the result is false.
        return projectConfiguration.getConnectors().stream()
                .anyMatch(connector -> connector.getType().equals(ECodeReviewTool.CRUCIBLE.getReadableName()));
    }

    /**
     * Parses the JSON encoded list of path/revision pairs.
     */
    private static List<Pair<String, String>> parsePathList(String jsonPathList) throws SolmeRioException,
            ServiceException {
        List<?> deserializedPathList;
        // A parse failure throws SolmeRioException, which process turns into a 400 response.
        deserializedPathList = JsonUtils.deserializeFromJSON(jsonPathList, List.class);
        List<Pair<String, String>> pathList = new ArrayList<>(deserializedPathList.size());
        for (Object innerListObj : deserializedPathList) {
            if (!(innerListObj instanceof List)) {
                throw new BadRequestException("could not deserialize paths parameter.");
            }
            List<?> innerList = (List) innerListObj;
            // A one-element inner list means the path has no revision, e.g.
            // [["a.java"],["b.java","7"]] yields (a.java, null) and (b.java, "7"); inner lists of
            // any other size are skipped without error.
            if (innerList.size() == 1) {
                pathList.add(new Pair(innerList.get(0).toString(), null));
            } else if (innerList.size() == 2) {
                Object revision = innerList.get(1);
                // The revision may be any JSON value; it is turned into a string with toString,
                // and a JSON null stays null.
                pathList.add(new Pair(innerList.get(0).toString(), revision == null ? null : revision.toString()));
            }
        }
        return pathList;
    }

    /**
     * Obtain all reviews that contain the given commits.
     */
    private HttpResult getReviewsForCommits(List<CommitDescriptor> commits,
                                            HistoryAccessOption historyOption) throws StorageException, BadRequestException {
        // Log indexes are read with a null option, while the file-in-revision index follows the
        // branch head like the review index.
        RepositoryLogFileIndex logFileIndex =
                openProjectIndex(RepositoryLogFileIndex.class, null);
        FileInRevisionIndex crucibleFileRevisionIndex =
                openProjectIndex(FileInRevisionIndex.class,
                        HistoryAccessOption.readHead(historyOption.getBranchName()));
        RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);

        // One set is added per commit, so the result keeps the order and length of the commits
        // parameter.
        List<Set<String>> filteredReviewIds = new ArrayList<>(commits.size());
        for (CommitDescriptor commit : commits) {
            List<RepositoryLogFileEntry> fileEntries = logFileIndex.getEntriesByCommit(commit);
            RepositoryLogEntry logEntry = repositoryLogIndex.getEntry(commit);
            // A single unknown commit aborts the whole request with a bad-request error rather
            // than yielding an empty set.
            if (logEntry == null) {
                throw new BadRequestException("Could not find repository log entry for commit " +
                        commit.toServiceCallFormat());
            }
            // Every file touched by the commit is keyed with the commit's revision, so each key
            // names one file at exactly that revision.
            String revisionId = repositoryLogIndex.getEntry(commit).getRevision();
            List<String> pathRevisionKeys = CollectionUtils.map(fileEntries,
                    e -> FileInRevision.getKey(e.getUniformPath(), revisionId));

            // Keys without stored reviews contribute null values, which are dropped before the
            // per-key id sets are merged into one set.
            HashSet<String> reviewIds = CollectionUtils.unionSetAll(CollectionUtils.filterNullEntries(
                    crucibleFileRevisionIndex.getValues(pathRevisionKeys)));

            List<DetailedReviewData> activeReviews = readActiveReviews(historyOption.getBranchName(), reviewIds);
            // Only non-deleted reviews survive, so a commit whose reviews are all deleted gets an
            // empty set.
            filteredReviewIds.add(activeReviews.stream().map(review -> review.getId()).collect(Collectors.toSet()));
        }
        return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(filteredReviewIds));
    }

    /**
     * Returns a review with all its information.
     */
    private HttpResult getDetailsForSingleReview(String reviewId,
                                                 HistoryAccessOption historyOption) throws StorageException, ServiceException {
        ReviewIndex crucibleReviewIndex = openProjectIndex(ReviewIndex.class,
                HistoryAccessOption.readHead(historyOption.getBranchName()));
        // No deleted filter is applied here, so the details of a deleted review are still
        // returned.
        DetailedReviewData review = crucibleReviewIndex.getValue(reviewId);
        if (review == null) {
            // An unknown review id is treated as a client error with status 400.
            throw new ServiceException("Did not find review \"" + reviewId + "\".", 400);
        }
        return new HttpResult(EMimeType.JSON, JsonUtils.serializeJava8ObjectToJSON(review));
    }

    /**
     * Returns the IDs of open and completed reviews for all objects in the given list of
     * paths with revisions.
     */
    private HttpResult getReviewsForPathsWithRevisions(List<Pair<String, String>> fileList,
                                                       HistoryAccessOption historyAccessOption, HttpQuery query) throws StorageException {
        // Ids from all paths collect into two lists, so a review found for two paths is listed
        // twice.
        ReviewInfo reviewInfoResult = new ReviewInfo();

        String branchName = historyAccessOption.getBranchName();
        FileInRevisionIndex crucibleFileRevisionIndex = openProjectIndex(FileInRevisionIndex.class,
                HistoryAccessOption.readHead(branchName));
        for (Pair<String, String> fileAndRevision : fileList) {
            String fileName = fileAndRevision.getFirst();
            String revision = fileAndRevision.getSecond();
            // A missing revision becomes empty, which makes determineKey return the bare file
            // name.
            if (revision == null) {
                revision = "";
            }
            String key = determineKey(fileName, revision);

            // The key is used as a prefix: with no revision every stored key beginning with the
            // file name matches, and with a revision only keys beginning with the combined file
            // and revision key match.
            PairList<String, HashSet<String>> fileRevsToReviewIds =
                    crucibleFileRevisionIndex.getEntriesStartingWith(key);
            // The id sets of all matching keys are merged, so a review reached through several
            // revisions of one file is counted once for that path.
            HashSet<String> reviewIds = CollectionUtils.unionSetAll(fileRevsToReviewIds.extractSecondList());
            for (DetailedReviewData review : readActiveReviews(branchName, reviewIds)) {
                // Each non-deleted review goes to exactly one of the two lists, depending on
                // whether it is completed.
                if (review.isCompleted()) {
                    reviewInfoResult.completedReviews.add(review.getId());
                } else {
                    reviewInfoResult.openReviews.add(review.getId());
                }
            }
        }
        return serializeObjectToHttp(reviewInfoResult, query);
    }

    /**
     * If revision is null or empty, returns {@code fileName}, otherwise returns a key combined of
     * {@code fileName} and {@code revision}.
     */
    private static String determineKey(String fileName, String revision) {
        // This covers both null and empty revisions, so a path with no revision is searched by its
        // name alone.
        if (StringUtils.isEmpty(revision)) {
            return fileName;
        }
        return FileInRevision.getKey(fileName, revision);
    }

    /**
     * Returns a detailed list of reviews that are active.
     */
    private List<DetailedReviewData> readActiveReviews(String branchName,
                                                       Collection<String> reviewIds) throws StorageException {
        ReviewIndex crucibleReviewIndex = openProjectIndex(ReviewIndex.class,
                HistoryAccessOption.readHead(branchName));
        // The collection is copied into a list because getValues takes a list; reviews are read at
        // the head of the given branch.
        List<DetailedReviewData> detailedReviews = crucibleReviewIndex.getValues(new ArrayList<>(reviewIds));
        // Deleted reviews are removed here; this is the only place the path and commit modes
        // filter reviews.
        return CollectionUtils.filter(detailedReviews, review -> !review.isDeleted());
    }

    /**
     * Stores information on open and completed reviews.
     */
    private static final class ReviewInfo {

        /**
         * List of open reviews.
         */
        protected final List<String> openReviews = new ArrayList<>();

        /**
         * List of completed reviews.
         */
        protected final List<String> completedReviews = new ArrayList<>();

    }
}
