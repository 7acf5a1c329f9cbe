/*
 * Lists the file changes made by all commits linked to one issue, each enriched with history
 * information. process looks up the issue named by the URL target and asks the commit-to-issue
 * mapping for its commits. For each commit it reads the changed files from the repository log
 * index and augments them with an element history index opened at that commit. The per-commit
 * results are concatenated into one list.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the files affected by the commits of an issue.
 */
@ASolmeRioService(type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT, id = "issue-affected-files")
@ASolmeRioServiceDoc(description = "Returns the files affected by the commits to a given issue.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<RepositoryLogFileHistoryEntry>", description = "The list of files affected by the issue")
public class IssueAffectedFilesService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		String issueId = query.getTarget();

		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		MelnevoIssue issue = issueIndex.getValue(issueId);
		// An unknown issue id yields a not-found error rather than an empty list.
		if (issue == null) {
			throw new ServiceNotFoundException("No such issue: " + issueId);
		}

		RepositoryCommitIssueMappingIndex commitMappingIndex = openProjectIndex(RepositoryCommitIssueMappingIndex.class,
				null);
		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());

		// If this list is empty, the loop does nothing and an empty list is serialized.
		List<CommitDescriptor> commits = commitMappingIndex.getCommitsForIssue(issueId);
		List<RepositoryLogFileHistoryEntry> affectedFiles = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			List<RepositoryLogFileEntry> logFileEntries = logFileIndex.getEntriesByCommit(commit);
			// The history index is opened per commit at that commit's branch and timestamp, so
			// each entry's history reflects the state at the commit that changed it.
			ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			// Entries are appended in commit order with no de-duplication, so a file changed by
			// two commits of the issue appears twice; for example, commits c1 and c2 that both
			// touch one path give two entries for it.
			affectedFiles.addAll(RepositoryLogFileUtils.augmentWithHistoryInformation(logFileEntries, historyIndex));
		}

		return serializeObjectToHttp(affectedFiles, query);
	}

}
