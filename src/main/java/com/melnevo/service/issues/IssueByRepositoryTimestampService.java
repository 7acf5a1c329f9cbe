/*
 * Maps a comma-separated list of commits to the issues linked to each. process parses the commits
 * and fetches a per-commit list of issue ids from the mapping index. It collects the distinct ids
 * so each issue is loaded once, in a single batch read from the issue index. It then rebuilds the
 * per-commit lists from that lookup, keeping one result slot per commit in input order.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service that returns a list of issues associated with given time stamps. */
@ASolmeRioService(type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT, id = "issue-by-repository-commit/")
@ASolmeRioServiceDoc(description = "Returns the issues associated with the given commits.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<List<Issue>>", description = "The issues associated with the commits separated by comma after the slash.")
public class IssueByRepositoryTimestampService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, BadRequestException {
		RepositoryCommitIssueMappingIndex commitIssueMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);

		List<CommitDescriptor> commits = extractCommitsFromQuery(query);

		List<List<String>> issueIds = commitIssueMappingIndex.getIssuesForCommits(commits);

		Set<String> allIssueIds = extractAllIssueIds(issueIds);
		Map<String, MelnevoIssue> issueLookup = new HashMap<>();
		// The set is copied into a list so its order is fixed; the loop below pairs ids and loaded
		// issues by position, which relies on getValues returning one value per key in the same
		// order.
		List<String> allIssuesIdsList = new ArrayList<>(allIssueIds);
		List<MelnevoIssue> issueList = issueIndex.getValues(allIssuesIdsList);
		for (int i = 0; i < issueList.size(); i++) {
			issueLookup.put(allIssuesIdsList.get(i), issueList.get(i));
		}

		List<List<MelnevoIssue>> result = createResult(issueIds, issueLookup);
		return serializeObjectToHttp(result, query);
	}

	private List<CommitDescriptor> extractCommitsFromQuery(HttpQuery query) throws BadRequestException, StorageException {
		List<CommitDescriptor> commits = new ArrayList<>();
		// The target is split on commas only, so "a,b" yields two commits; each part goes through
		// parseCommit, and any exception it throws propagates out of process.
		for (String commit : query.getTarget().split(",")) {
			commits.add(parseCommit(commit));
		}
		return commits;
	}

	private static List<List<MelnevoIssue>> createResult(List<List<String>> issueIds, Map<String, MelnevoIssue> issueLookup) {
		List<List<MelnevoIssue>> result = new ArrayList<>();
		for (List<String> issueIdList : issueIds) {
			// A null list for a commit stays null rather than becoming an empty list, and either
			// way the slot is kept, so result positions line up with the input commits.
			if (issueIdList != null) {
				List<MelnevoIssue> issues = new ArrayList<>();
				for (String issueId : issueIdList) {
					MelnevoIssue issue = issueLookup.get(issueId);
					// Ids whose issue could not be loaded are dropped; for example, ids [7, 9]
					// with only 7 found give a one-element list for that commit.
					if (issue != null) {
						issues.add(issue);
					}
				}
				result.add(issues);
			} else {
				result.add(null);
			}
		}
		return result;
	}

	private static Set<String> extractAllIssueIds(List<List<String>> issueIds) {
		Set<String> allIssueIds = new HashSet<>();
		for (List<String> issueIdList : issueIds) {
			if (issueIdList != null) {
				for (String issueId : issueIdList) {
					allIssueIds.add(issueId);
				}
			}
		}
		return allIssueIds;
	}

}
