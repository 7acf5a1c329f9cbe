package com.melnevo.service.commits;

import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.base.CommitAssociationIndexUtils;
import org.solmerio.engine.index.base.ICommitFilter;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.timestamped.CommitAssociationIndexQueryServiceBase;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns repository log entry that are either older or newer than a provided cutoff timestamp.
 */
@ASolmeRioService(id = "repository-log-cutoff", type = ESolmeRioServiceType.WEB_UI, scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns repository log entries that are older or newer than a specified timestamp.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "privacy-aware", description = "Optional parameter that controls whether only repository log \tentries "
				+ "are returned where the current user was the committer. This defaults to false.", methods = EHttpMethod.GET, required = false),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogCutoffService.BRANCHES_PARAMETER_NAME, description = "List of branches that should be considered when retrieving the commits. "
				+ "Defaults to at least the current branch.", methods = EHttpMethod.GET, required = false),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogCutoffService.FILTER_COMMITS_WITHOUT_FINDINGS_PARAMETER, description = "Boolean option defining whether to filter commits without findings churn", methods = EHttpMethod.GET, required = false),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogCutoffService.FILTER_EXTERNAL_ANALYSIS_COMMITS, description = "Boolean option defining whether to filter external analysis commits", methods = EHttpMethod.GET, required = false),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogCutoffService.FILTER_ARCHITECTURAL_UPLOADS, description = "Boolean option defining whether to filter architectural uploads", methods = EHttpMethod.GET, required = false),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogCutoffService.FILTER_USERS_PARAMETER, description = "Boolean option defining user names or regex whose commits to show", methods = EHttpMethod.GET, required = false) })
public class RepositoryLogCutoffService extends CommitAssociationIndexQueryServiceBase<RepositoryLogEntry> {
	/**
	 * If set, only commits that at least one finding was churned will be returned.
	 */
	protected static final String FILTER_COMMITS_WITHOUT_FINDINGS_PARAMETER = "filter-commits-without-findings";

	/**
	 * If set, commits that were created by an external analysis are excluded.
	 */
	protected static final String FILTER_EXTERNAL_ANALYSIS_COMMITS = "filter-external-analysis-commits";

	/**
	 * If set, commits that were created by an architectural upload are excluded.
	 */
	protected static final String FILTER_ARCHITECTURAL_UPLOADS = "filter-architectural-uploads";

	/**
	 * If set uses the list of users provided to filter commits of these specific users.
	 */
	protected static final String FILTER_USERS_PARAMETER = "users";

	/**
	 * The name of the parameter listing the branches whose commits should be considered in addition to the current
	 * branch.
	 */
	protected static final String BRANCHES_PARAMETER_NAME = "branches";

	/**
	 * The user names used for filtering the repository log.
	 */
	private final Set<String> users = new HashSet<>();
	private UserAliasLookup aliasLookup;

	/**
	 * This flag will filter repository log entries such that only those where the current user was the committer or
	 * triggerer are returned.
	 */
	private boolean privacyAware = false;

	/**
	 * The filter for showing only repository log entries for commits that churn findings.
	 */
	private boolean filterCommitsWithoutFindings = false;

	/**
	 * The filter for hiding repository log entries for external analysis commits.
	 */
	private boolean filterExternalAnalysisCommits = false;

	/**
	 * The filter for hiding repository log entries for architectural uploads.
	 */
	private boolean filterArchitecturalUploads = false;

	private Optional<List<String>> branches;

	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkRead();

		String usersString = query.getStringParameter(FILTER_USERS_PARAMETER);
		// users is an instance field that is only added to, so values from earlier calls on the
		// same instance remain.
		if (usersString != null) {
			// Names are split on commas only, without trimming, so "a, b" yields " b" with a
			// leading space; each part is also used as a case-insensitive regex by
			// RepositoryLogFilter.
			users.addAll(Arrays.asList(usersString.split(",")));
		}
		aliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());

		privacyAware = query.getBooleanParameter("privacy-aware");
		filterCommitsWithoutFindings = query.getBooleanParameter(FILTER_COMMITS_WITHOUT_FINDINGS_PARAMETER);
		filterExternalAnalysisCommits = query.getBooleanParameter(FILTER_EXTERNAL_ANALYSIS_COMMITS);
		filterArchitecturalUploads = query.getBooleanParameter(FILTER_ARCHITECTURAL_UPLOADS);
		// Empty when the parameter is absent; the current branch is always added later in
		// createFilter.
		branches = Optional.ofNullable(query.getStringListParameter(BRANCHES_PARAMETER_NAME));

	}

	@Override
	protected RepositoryLogIndex getIndex() throws StorageException {
		return openProjectIndex(RepositoryLogIndex.class, null);
	}

	@Override
	protected ICommitFilter<RepositoryLogEntry> createFilter(CommitAssociationIndexUtils.EBranchFollowMode followMode,
			String branchName) throws StorageException {
		AnalysisProgressIndex progressIndex = openProjectIndex(AnalysisProgressIndex.class, null);
		Set<String> filteredRevisions = new HashSet<>();

		for (RevisionAnalysisProgress progress : progressIndex.getProgress()) {
			// Revisions still listed in analysis progress are keyed by commit timestamp as a
			// string, and their log entries are dropped by RepositoryLogFilter.
			filteredRevisions.add(Long.toString(progress.getCommit().getTimestamp()));
		}

		ICommitFilter<RepositoryLogEntry> filter = getRepositoryLogFilter(filteredRevisions);
		// Branch restriction applies only in BRANCH follow mode; other modes use the log filter
		// alone.
		if (followMode == CommitAssociationIndexUtils.EBranchFollowMode.BRANCH) {
			// Starts from the requested branch, e.g. "main", then adds any branches from the
			// parameter, e.g. "main", "feature" for branches=feature.
			HashSet<String> branchesToConsider = CollectionUtils.asHashSet(new String[]{branchName});
			branches.ifPresent(branchesToConsider::addAll);
			// BranchFilter runs the log filter first and then keeps only entries reachable through
			// the branch set, growing it via parent commits.
			filter = new BranchFilter<>(branchesToConsider, filter, openCommitDescriptorIndex());

		}
		return filter;
	}

	private ICommitFilter<RepositoryLogEntry> getRepositoryLogFilter(Set<String> filteredRevisions) throws StorageException {
		FindingChurnCountIndex index = openProjectIndex(FindingChurnCountIndex.class, null);
		RepositoryLogFilter filter = new RepositoryLogFilter(filteredRevisions, index, aliasLookup, users);
		filter.setFilteringOptions(filterExternalAnalysisCommits, filterCommitsWithoutFindings,
				filterArchitecturalUploads);
		// Privacy data is always passed, but it is only used when privacy-aware is true.
		filter.setPrivacyRelatedFilteringInfo(privacyAware, getGlobalStorageSystem(), getPermissions(), getUser());
		return filter;
	}

	@Override
	protected List<? extends RepositoryLogEntry> postProcess(List<? extends RepositoryLogEntry> results)
			throws StorageException {
		List<CommitDescriptor> commits = CollectionUtils.map(results, entry -> entry.getCommit());

		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		List<ParentedCommitDescriptor> parentedCommits = commitDescriptorIndex.getCommits(commits);
		// getCommits returns a list aligned with results by index; entries with no parented
		// descriptor keep their original commit.
		for (int i = 0; i < results.size(); i++) {
			if (parentedCommits.get(i) != null) {
				// Replaces the commit so the returned entries carry parent information.
				results.get(i).setCommit(parentedCommits.get(i));
			}
		}
		return results;
	}
}
