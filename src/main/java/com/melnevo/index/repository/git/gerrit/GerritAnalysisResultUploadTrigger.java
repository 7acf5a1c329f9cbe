/*
 * Runs after a revision has been analyzed and, for a branch that passes the Gerrit check, posts a
 * review with a vote, inline comments and a summary message to the matching Gerrit change. execute
 * gates on the connector's voting option and the branch name, then uploadAnalysisResult builds a
 * REST client from the connector's account credentials and sends the revision from
 * getCommitRevision together with the ReviewInput from createReviewInput. The review is derived
 * from the findings added across the branch's commits, minus blacklisted ones and optionally minus
 * non-red ones. All state comes from the inherited jobDescriptor and rootStorageSystem, and each
 * connector option read reopens the project's meta index.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.repository.git.gerrit.data.CommentInput;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.utils.LinkCreationUtils;
import com.melnevo.index.utils.ProjectUtils;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Run after a revision was analyzed. Uploads the results of the analysis to Gerrit.
 */
public class GerritAnalysisResultUploadTrigger extends PostRevisionAnalysisTriggerBase {

	/** Max length of the commit title in a Gerrit review message. */
	private static final int MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT = 100;

	/** Timeout for uploading to Gerrit. */
	private static final int UPLOAD_TIMEOUT_SECONDS = 360;

	/**
	 * Passed to the assertion in getGerritConnector when the project configuration has no
	 * connector named "Gerrit".
	 */
	private static final String GERRIT_CONNECTOR_NOT_FOUND_MESSAGE = "Gerrit connector not found in project";

	/**
	 * Voting defaults to off, so nothing is uploaded unless the connector sets "Enable Voting" to
	 * true; the voting check runs before the branch check.
	 */
	@Override
	public void execute() throws StorageException {
		if (!isVotingEnabled()) {
			return;
		}
		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		String branchName = schedulingCommit.getBranchName();
		if (!GerritRepositoryConnection.isGerritBranch(branchName)) {
			return;
		}

		// The change id is everything after the seven-character prefix, e.g. branch "gerrit-42"
		// gives "42".
		String changeId = branchName.substring("gerrit-".length());
		uploadAnalysisResult(changeId);
	}

	/**
	 * Prefers the revision recorded for the scheduling commit; if that is null, falls back to the
	 * branch's commits.
	 */
	private String getCommitRevision() throws StorageException {
		RepositoryLogIndex repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
		String commitRevision = repositoryLogIndex.getEntry(jobDescriptor.getSchedulingCommit()).getRevision();
		if (commitRevision != null) {
			return commitRevision;
		}

		List<ParentedCommitDescriptor> commitsOnReviewedBranch = getCommitsOnReviewedBranch();
		// Walks from the end of the list toward index 0, so the last listed commit that has a
		// revision is the one returned.
		for (int i = commitsOnReviewedBranch.size() - 1; i >= 0; i--) {
			commitRevision = repositoryLogIndex.getEntry(commitsOnReviewedBranch.get(i)).getRevision();
			if (commitRevision != null) {
				return commitRevision;
			}
		}

		// Reached only when no commit on the branch has a revision; the following return null only
		// satisfies the compiler.
		CCSMAssert.fail("No commit revision found");
		return null;
	}

	/**
	 * Wraps the project's partition in a new schema-aware storage system on every call, so each
	 * caller opens its index afresh with nothing cached.
	 */
	@SuppressWarnings("unchecked")
	private <T extends IProjectIndex> T openIndexInProject(Class<T> repositoryLogIndexClass) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystem.getPartition(jobDescriptor.getProjectName()));
		return projectStorageSystem.openProjectIndex(repositoryLogIndexClass, null);
	}

	/**
	 * SolmeRioException and URISyntaxException are logged and swallowed, so a failed upload does
	 * not fail the trigger; StorageException still propagates to the caller.
	 */
	private void uploadAnalysisResult(String changeId) throws StorageException {
		Optional<AccountCredentialsOption> accountCredentialsOptional = getGerritAccountCredentials();
		if (!accountCredentialsOptional.isPresent()) {
			getLogger().error("Gerrit account credentials not found");
			return;
		}

		try {
			AccountCredentialsOption accountCredentials = accountCredentialsOptional.get();
			// Uses the connector's configured URL, username and password with a 360-second
			// timeout.
			GerritRestClient gerritRestClient = new GerritRestClient(accountCredentials.url,
					accountCredentials.username, accountCredentials.password, Collections.emptyList(),
					UPLOAD_TIMEOUT_SECONDS,
					getRestClientAuthenticationMode());
			// Java evaluates arguments left to right, so the revision is resolved before the
			// review input is built.
			gerritRestClient.uploadReview(changeId, getCommitRevision(), createReviewInput());
		} catch (SolmeRioException | URISyntaxException e) {
			getLogger().error("Problem uploading review to Gerrit", e);
		}
	}

	/** Creates comment input for an added blacklisting or unblacklisting. */
	private static CommentInput createBlacklistingComment(TrackedFinding finding,
			Optional<FindingBlacklistInfo> findingBlacklistInfo, String blackListingEvent) {
		// Anchors the comment at the finding's uniform path and range; the text is the event name
		// followed by the optional blacklist details.
		return new CommentInput(finding.getLocation().getUniformPath(),
				blackListingEvent + formatBlacklistInfo(findingBlacklistInfo), CommentInput.createCommentRange(finding),
				false);
	}

	/** Add information about blacklist change. */
	private static String formatBlacklistInfo(Optional<FindingBlacklistInfo> findingBlacklistInfo) {
		// For user u and rationale r this yields ` by u, rationale: "r"`; without info it yields
		// an empty string.
		return findingBlacklistInfo.map(info -> " by " + info.getUser() + ", rationale: \"" + info.getRationale() + "\"")
				.orElse("");
	}

	private ReviewInput createReviewInput() throws SolmeRioException {
		List<ParentedCommitDescriptor> commitsForBranch = getCommitsOnReviewedBranch();
		// get(0) requires the branch to have at least one commit.
		ParentedCommitDescriptor firstCommit = commitsForBranch.get(0);
		// Without a first parent, the first commit itself (with decremented timestamp) is the start of the delta
		CommitDescriptor firstParentCommit = Optional.ofNullable(firstCommit.getFirstParentCommit())
				.orElse(firstCommit.cloneWithDecrementedTimestamp());

		// The last commit supplies the commit message for the summary and is the end point of
		// every link.
		ParentedCommitDescriptor lastCommit = CollectionUtils.getLast(commitsForBranch);
		RepositoryLogIndex repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
		RepositoryLogEntry logEntryForLastCommit = repositoryLogIndex.getEntry(lastCommit);
		Optional<String> melnevoBaseUrl = getMelnevoBaseUrl();
		String projectAlias = getProjectAlias();
		// Read once and used both to filter findings and to decide whether a blacklist event means
		// blacklisting or un-blacklisting.
		Set<String> blacklistedIds = getBlacklistedIds();

		Collection<TrackedFinding> findingsAddedOnBranch = getFindingsAddedInCommits(commitsForBranch);
		Collection<TrackedFinding> findingsRelevantForEvaluation = filterFindings(findingsAddedOnBranch,
				blacklistedIds);

		String linkToDeltaPerspective = buildLinkToDeltaPerspective(firstParentCommit, lastCommit, melnevoBaseUrl,
				projectAlias);

		// The job parameter, when non-empty, encodes a single blacklist change that triggered this
		// run; when empty the normal review is built.
		String blacklistedFindingWithInfoString = jobDescriptor.getParameter();

		if (StringUtils.isEmpty(blacklistedFindingWithInfoString)) {
			// Normal review: configured label, vote from relevant findings, per-finding inline
			// comments (if enabled) and the summary message.
			return new ReviewInput(getReviewLabel(), evaluateFindings(findingsRelevantForEvaluation),
					createComments(lastCommit, melnevoBaseUrl, projectAlias, findingsRelevantForEvaluation),
					formatGerritMessage(logEntryForLastCommit.getMessage(), Optional.empty(), linkToDeltaPerspective));
		}

		BlacklistedFindingWithInfo blacklistedFindingWithInfo =
				BlacklistedFindingWithInfo.fromString(blacklistedFindingWithInfoString);
		String blackListingEvent = "Blacklisted Finding";
		String blacklistedFindingId = blacklistedFindingWithInfo.getFindingId();
		// An id absent from the current blacklist means the finding was just removed from it, so
		// the event becomes "Un-Blacklisted Finding".
		if (!blacklistedIds.contains(blacklistedFindingId)) {
			blackListingEvent = "Un-" + blackListingEvent;
		}
		// Searched in the unfiltered added findings, because a freshly blacklisted finding has
		// already been dropped from the relevant set.
		Optional<TrackedFinding> blackListedFinding = findingsAddedOnBranch.stream()
				.filter(finding -> finding.getId().equals(blacklistedFindingId)).findAny();
		if (!blackListedFinding.isPresent()) {
			// Thrown when the finding is not among the branch's added findings;
			// uploadAnalysisResult logs it and skips the upload.
			throw new SolmeRioException("Could not retrieve finding " + blacklistedFindingId + " in branch "
					+ jobDescriptor.getSchedulingCommit().getBranchName());
		}
		Optional<FindingBlacklistInfo> blacklistInfo = blacklistedFindingWithInfo.getBlacklistInfo();
		// The vote is recomputed, but the only comment is the one for the changed finding, and the
		// message gets a suffix such as " (Blacklisted Finding by u, rationale: "r")".
		return new ReviewInput(getReviewLabel(), evaluateFindings(findingsRelevantForEvaluation),
				Collections.singleton(createBlacklistingComment(blackListedFinding.get(), blacklistInfo, blackListingEvent)),
				formatGerritMessage(logEntryForLastCommit.getMessage(),
						Optional.of(" (" + blackListingEvent + formatBlacklistInfo(blacklistInfo) + ")"),
						linkToDeltaPerspective));
	}

	/**
	 * With yellow findings ignored, only RED findings survive; blacklisted ids are removed
	 * afterwards in either case. Example: {red A, yellow B, red C} with C blacklisted gives {A},
	 * or {A, B} when the option is off.
	 */
	private Collection<TrackedFinding> filterFindings(Collection<TrackedFinding> findingsAddedOnBranch,
			Collection<String> blacklistedIds) throws StorageException {
		Collection<TrackedFinding> relevantFindings = findingsAddedOnBranch;
		if (isIgnoreYellowFindingsEnabled()) {
			relevantFindings = CollectionUtils
					.filter(findingsAddedOnBranch, f -> f.getAssessment() == ETrafficLightColor.RED);
		}
		return CollectionUtils.filter(relevantFindings, f -> !blacklistedIds.contains(f.getId()));
	}

	/** Creates inline comments from findings. */
	private Collection<CommentInput> createComments(ParentedCommitDescriptor lastCommit, Optional<String> melnevoBaseUrl,
			String projectAlias, Collection<TrackedFinding> relevantFindings)
			throws StorageException {
		// Detailed line comments default to on when the option is unset.
		if (!isDetailedLineCommentsEnabled()) {
			return Collections.emptyList();
		}

		// Each relevant finding becomes one comment whose text is a link to that finding as seen
		// at the last commit.
		return CollectionUtils.map(relevantFindings, finding -> new CommentInput(finding,
				buildLinkToFindingsDetail(melnevoBaseUrl, projectAlias, finding.getId(), lastCommit)));
	}

	/** Creates a gerrit review comment based on the commitMessage. */
	private static String formatGerritMessage(String commitMessage, Optional<String> updateReason,
			String linkToDeltaPerspective) {
		// The DOTALL regex drops everything from the first blank line onward, so "Fix
		// parser\n\nDetails" gives "Fix parser".
		String commitTitle = commitMessage.replaceAll("(?s)\\n\\n.*", "").trim();
		if (commitTitle.length() > MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT) {
			// Keeps 97 characters plus "..." so the title is exactly 100 characters long.
			commitTitle = commitTitle.substring(0, MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT - 3) + "...";
		}
		// Shape: Melnevo Review for Commit: "title" plus any update reason, then a blank line and
		// the delta link.
		return "Melnevo Review for Commit: \"" + commitTitle + "\"" +
				updateReason.orElse("") +
				"\n\n" + linkToDeltaPerspective;
	}

	/**
	 * Commits are looked up by the scheduling commit's branch name in the project's commit
	 * descriptor index.
	 */
	private List<ParentedCommitDescriptor> getCommitsOnReviewedBranch() throws StorageException {
		String branchName = jobDescriptor.getSchedulingCommit().getBranchName();
		CommitDescriptorIndex commitDescriptorIndex = openIndexInProject(CommitDescriptorIndex.class);
		return commitDescriptorIndex.getCommitsForBranch(branchName);
	}

	/** Recommends the change if there are no relevant findings, otherwise dislikes it. */
	private static EGerritReviewVote evaluateFindings(Collection<TrackedFinding> relevantFindings) {
		// Any relevant finding, whatever its color, yields DISLIKE; only an empty set yields
		// RECOMMEND.
		if (relevantFindings.isEmpty()) {
			return EGerritReviewVote.RECOMMEND;
		}
		return EGerritReviewVote.DISLIKE;
	}

	private Collection<TrackedFinding> getFindingsAddedInCommits(List<ParentedCommitDescriptor> commitsForBranch)
			throws StorageException {
		// Churn lists are requested for every commit on the branch at once; a null result is
		// treated as no added findings.
		FindingChurnListIndex findingChurnListIndex = openIndexInProject(FindingChurnListIndex.class);
		List<FindingChurnList> findingChurns = findingChurnListIndex.getEntries(commitsForBranch);
		if (findingChurns == null) {
			return Collections.emptySet();
		}
		return aggregateFindings(findingChurns);
	}

	/** Builds a link to the delta perspective between the given commits in Melnevo. */
	private static String buildLinkToDeltaPerspective(CommitDescriptor firstCommit, ParentedCommitDescriptor lastCommit,
			Optional<String> melnevoBaseUrl, String projectAlias) {
		// Without a base URL the message carries this hint instead of a link.
		if (!melnevoBaseUrl.isPresent()) {
			return "Please configure the Melnevo Base URL to display a direct link to the findings here.";
		}
		return LinkCreationUtils.createDeltaPerspectiveLink(melnevoBaseUrl.get(), firstCommit, lastCommit, projectAlias);
	}

	/** Builds a link to the detail view of the given finding in Melnevo. */
	private static String buildLinkToFindingsDetail(Optional<String> melnevoBaseUrl, String projectAlias,
			String findingsId, ParentedCommitDescriptor commit) {
		// Without a base URL each inline comment carries this hint instead of a link.
		if (!melnevoBaseUrl.isPresent()) {
			return "Please configure the Melnevo Base URL to display a direct link to the finding here.";
		}
		return LinkCreationUtils.createFindingsDetailLink(melnevoBaseUrl.get(), projectAlias, findingsId, commit);
	}

	/** Gets the optional Melnevo base URL from the global partition. */
	private Optional<String> getMelnevoBaseUrl() throws StorageException {
		// The base URL is stored in the global partition, not the project's; a null value becomes
		// an empty Optional.
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystem);
		return Optional.ofNullable(BaseUrlOption.getBaseUrl(globalPartition));
	}

	/** Retrieves the project alias in Melnevo. */
	private String getProjectAlias() throws StorageException {
		String projectName = jobDescriptor.getProjectName();
		// Links use the alias resolved from the global partition rather than the raw project name.
		return ProjectUtils.resolveProjectAlias(projectName, IndexUtils.getGlobalPartition(rootStorageSystem));
	}

	/** Retrieves the account credentials configured in the Gerrit connector. */
	private Optional<AccountCredentialsOption> getGerritAccountCredentials() throws StorageException {
		// The connector's "Account" option holds the id used as the key of the server-level
		// "account.credentials" option.
		String accountId = getGerritConnector().getOptionValue("Account");
		@SuppressWarnings("resource")
		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(IndexUtils.getGlobalPartition(rootStorageSystem));
		return Optional.of(ServerOptionRegistry.getInstance().getOption("server", "account.credentials", accountId,
				AccountCredentialsOption.class, serverOptionIndex));
	}

	/** Retrieves the Gerrit connector configuration from the project's meta index. */
	private ConnectorConfiguration getGerritConnector() throws StorageException {
		MetaIndex projectMetaIndex = openIndexInProject(MetaIndex.class);
		Optional<ConnectorConfiguration> gerritConnector = getGerritConnector(projectMetaIndex);
		// Asserts that the project's configuration has a connector named "Gerrit".
		CCSMAssert.isPresent(gerritConnector, GERRIT_CONNECTOR_NOT_FOUND_MESSAGE);
		return gerritConnector.get();
	}

	private ERestClientAuthenticationMode getRestClientAuthenticationMode() throws StorageException {
		// An unset mode falls back to the "BASIC" id.
		String mode = getGerritConnector().getOptionValue("Authentication Mode");
		// Uses the descriptor's default mode when none is configured.
		return ERestClientAuthenticationMode.fromId(Optional.ofNullable(mode).orElse("BASIC"));
	}

	private boolean isVotingEnabled() throws StorageException {
		return isOptionEnabled("Enable Voting", false);
	}

	private boolean isDetailedLineCommentsEnabled() throws StorageException {
		return isOptionEnabled("Enable Detailed Line Comments", true);
	}

	private boolean isIgnoreYellowFindingsEnabled() throws StorageException {
		return isOptionEnabled("Ignore Yellow Findings For Votes", false);
	}

	/**
	 * Each option read reopens the meta index via getGerritConnector. Boolean.valueOf returns true
	 * only for "true", ignoring case, so a value such as "yes" counts as false, not as the
	 * default.
	 */
	private boolean isOptionEnabled(String optionName, boolean defaultValue) throws StorageException {
		String optionValue = getGerritConnector().getOptionValue(optionName);
		if (optionValue == null) {
			return defaultValue;
		}
		return Boolean.valueOf(optionValue);
	}

	private String getReviewLabel() throws StorageException {
		String reviewLabel = getGerritConnector().getOptionValue("Review Label");
		// An unset label falls back to Gerrit's "Code-Review".
		return Optional.ofNullable(reviewLabel).orElse("Code-Review");
	}

	/**
	 * Also usable by other callers holding a meta index; the connector is matched by the exact
	 * name "Gerrit".
	 */
	public static Optional<ConnectorConfiguration> getGerritConnector(MetaIndex projectMetaIndex)
			throws StorageException {
		ProjectConfiguration config = projectMetaIndex.getValue(ProjectConfiguration.class);
		return config.getConnectorByName("Gerrit");
	}

	/**
	 * Applies each churn list in order, adding then removing, so a finding added in one commit and
	 * removed in a later one drops out, while one removed and later re-added stays. Null lists are
	 * skipped, and the set keeps each equal finding once.
	 */
	private static Collection<TrackedFinding> aggregateFindings(List<FindingChurnList> findingChurns) {
		Set<TrackedFinding> findingsAddedOnBranch = new HashSet<>();
		for (FindingChurnList findingChurn : CollectionUtils.filterNullEntries(findingChurns)) {
			findingsAddedOnBranch.addAll(findingChurn.getAddedFindings());
			findingsAddedOnBranch.removeAll(findingChurn.getRemovedFindings());
		}
		return findingsAddedOnBranch;
	}

	/**
	 * On a storage failure the error is logged and an empty set is returned, so no finding is
	 * filtered as blacklisted and any blacklist event is reported as an un-blacklisting.
	 */
	private Set<String> getBlacklistedIds() {
		try {
			FindingBlacklistIndex blacklistIndex = openIndexInProject(FindingBlacklistIndex.class);
			return new HashSet<>(blacklistIndex.getAllEntries().extractFirstList());
		} catch (StorageException e) {
			getLogger().error("Could not retrieve blacklisted findings", e);
			return Collections.emptySet();
		}
	}

}
