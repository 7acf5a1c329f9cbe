/*
 * Maps each comma-separated timestamp in the target to a commit descriptor carrying a branch name.
 * The end of the trend is resolved as the metric history does it: from the end parameter, or else
 * the branch parameter or default branch at the current time. The first-parent history before that
 * end is put in ascending time order, and each timestamp is binary-searched in it. Results keep
 * the order of the input timestamps, including duplicates.
 */
package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Returns the full commits (with branch name) for points in time of a metric history trend.
 */
@ASolmeRioService(id = "metric-history-commits/", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the full commits (with branch name) for points in time of a metric history trend.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CommitDescriptor>", description = "Returns the commit descriptors for points in time on a history trend. The end point of the trend is given via the end parameter. The timestamps to look up are provided comma separated at the target.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricHistoryService.END_PARAMETER_NAME, description = "The end of the history range (in milliseconds since 1970). If not provided, end with current date.")
public class MetricHistoryCommitsService extends ResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException, ServiceException {

		CommitDescriptor endCommit = MetricHistoryService.getEndCommit(query, getProjectStorageSystem(), DateUtils.getNow().getTime());

		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
		// get real end commit
		CommitDescriptor realEnd = commitDescriptorIndex.getFirstActualCommitBefore(endCommit, 0).orElse(endCommit);

		// The lower bound of 0 takes the whole first-parent history, whereas the metric history
		// limits it by its start timestamp.
		List<CommitDescriptor> relevantCommits = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(realEnd, 0);
		// binarySearch needs the list ascending by timestamp, and reversing the list from the
		// index gives that order.
		Collections.reverse(relevantCommits);

		// The default branch is used for timestamps earlier than every commit.
		String mainBranchName = commitDescriptorIndex.getDefaultBranchName();

		List<CommitDescriptor> result = new ArrayList<>();
		// An empty target splits into one empty string, which fails to parse and so is rejected.
		// Whitespace around each timestamp is trimmed.
		for (String timestampString : query.getTarget().split(",")) {
			try {
				long timestamp = Long.parseLong(timestampString.trim());
				result.add(
						lookupTimestampForTrend(timestamp, relevantCommits, mainBranchName));
			} catch (NumberFormatException e) {
				// One bad entry, such as "12a", fails the whole request, and no partial list is
				// returned.
				throw new BadRequestException("Not a valid timestamp: " + timestampString);
			}
		}

		return serializeObjectToHttp(result, query);
	}

	/** Finds the commit for the given timestamp. */
	private static CommitDescriptor lookupTimestampForTrend(long timestamp,
			List<CommitDescriptor> commits, String mainBranchName) {
		// The probe descriptor is compared by timestamp only, so its missing branch does not
		// matter.
		int index = Collections.binarySearch(commits, CommitDescriptor.createUnbranchedDescriptor(timestamp), Comparator.comparingLong(CommitDescriptor::getTimestamp));
		if (index >= 0) {
			return commits.get(index);
		}
		// binarySearch returns -(insertion point)-1. With commits at 100, 200 and 300, timestamp
		// 250 gives -3, so index 2, and the commit at 200 is the predecessor.
		index = -index - 1;
		// index is insertion position. We now have several cases:
		// 1. index = 0, we are before the first commit and thus use the main branch
		// 2. index > 0, we use the branch of the previous commit
		if (index == 0) {
			// A timestamp such as 50 with the first commit at 100 gives index 0 and so the default
			// branch.
			return new CommitDescriptor(mainBranchName, timestamp);
		}
		String branchName = commits.get(index - 1).getBranchName();
		// The descriptor keeps the requested timestamp and takes only the branch of the preceding
		// commit.
		return new CommitDescriptor(branchName, timestamp);
	}
}
