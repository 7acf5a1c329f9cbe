/*
 * Serves a debug-only endpoint that turns one commit into a findings-tracking test scenario.
 * process checks debug permission, parses the commit from the URL target and hands it to the
 * instance buildScenario. That method reads the commit's changed files from the repository log
 * index and resolves the commit's first parent. It then opens the token element and tracked
 * findings indices twice, once at the commit and once at the parent. The static buildScenario
 * walks the changed files, pairing old and new contents and findings into one
 * FindingTrackingTestScenario, which is serialized back to the caller.
 */
package com.melnevo.service.findings.scenario;

import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Debug service that provides test data for the finding tracking, derived from
 * a commit and its first parent.
 */
@ASolmeRioService(id = "debug-finding-tracking-test-data/", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "This service can be used to obtain test data for findings tracking from a life instance.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingTrackingTestScenario", description = "Returns the tracking scenario derived from the revision specified by the timestamp provided as part of the URL after the slash.")
public class FindingTrackingTestDataService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before the target is parsed, so a caller without debug rights
		// is refused before any index is opened.
		getPermissions().checkDebug();
		return serializeObjectToHttp(buildScenario(parseCommit(query.getTarget())), query);
	}

	/** Builds the scenario using the current indices of this project. */
	private FindingTrackingTestScenario buildScenario(CommitDescriptor commit)
			throws StorageException, ServiceException {
		RepositoryLogFileIndex logFileindex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());
		List<RepositoryLogFileEntry> logEntries = logFileindex.getEntriesByCommit(commit);
		// A commit with no recorded file changes would give an empty scenario, so it is rejected
		// as a bad request instead.
		if (CollectionUtils.isNullOrEmpty(logEntries)) {
			throw new BadRequestException("No log entries found for commit: " + commit);
		}
		ParentedCommitDescriptor parentedCommit = openCommitDescriptorIndex().getCommit(commit);
		// An unknown commit and a root commit both end here; for a merge commit only the first
		// parent serves as the old side.
		if (parentedCommit == null || parentedCommit.getFirstParentCommit() == null) {
			throw new BadRequestException("Selected commit without parent commit!");
		}
		CommitDescriptor parentCommit = parentedCommit.getFirstParentCommit();

		// Each index is opened as of the given descriptor's own branch and timestamp, so the
		// parent is read at its own position rather than the child's.
		TokenElementIndex newContentIndex = openTokenElementIndex(commit);
		TokenElementIndex oldContentIndex = openTokenElementIndex(parentCommit);

		TrackedFindingsIndex newFindingIndex = openTrackedFindingsIndex(commit);
		TrackedFindingsIndex oldFindingIndex = openTrackedFindingsIndex(parentCommit);
		return buildScenario(logEntries, newContentIndex, oldContentIndex, newFindingIndex, oldFindingIndex);
	}

	/** Opens the tracked findings index. */
	private TrackedFindingsIndex openTrackedFindingsIndex(CommitDescriptor commit) throws StorageException {
		return openProjectIndex(TrackedFindingsIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
	}

	/** Opens the token element index. */
	private TokenElementIndex openTokenElementIndex(CommitDescriptor commit) throws StorageException {
		return IndexUtils.openTokenElementIndex(getProjectStorageSystem(),
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
	}

	/**
	 * Builds the actual scenario, which only contains old/new pairs for all files
	 * affected by the given logentries.
	 */
	private static FindingTrackingTestScenario buildScenario(List<RepositoryLogFileEntry> logEntries,
			TokenElementIndex newContentIndex, TokenElementIndex oldContentIndex, TrackedFindingsIndex newFindingIndex,
			TrackedFindingsIndex oldFindingIndex) throws StorageException {
		// Each log entry gives one old file if it existed before, plus one new file unless the
		// entry marks a deletion.
		FindingTrackingTestScenario scenario = new FindingTrackingTestScenario();
		// Worked case: entries for a modified A, an added B and a deleted C give old files {A, C}
		// and new files {A, B}, with findings taken from the index of the matching side.
		for (RepositoryLogFileEntry logEntry : logEntries) {
			String uniformPath = logEntry.getUniformPath();
			// The path comes from the log entry, so the same uniform path is looked up in all four
			// indices.
			TokenElementInfo oldContent = oldContentIndex.getValue(uniformPath);
			// A file added by the commit has no old version, so only its new side is recorded.
			if (oldContent != null) {
				scenario.addOldFile(oldContent, oldFindingIndex.getValue(uniformPath));
			}
			if (!logEntry.isDeleted()) {
				scenario.addNewFile(newContentIndex.getValue(uniformPath), newFindingIndex.getValue(uniformPath));
			}
		}
		return scenario;
	}
}
