package com.melnevo.service.usage;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.index.usage.MethodUsageCountIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class of the services about the usage (executions in production) of methods in a time range. */
public abstract class UsageServiceBase extends SolmeRioServiceBase {

	/**
	 * Returns the methods below the path prefix (as of the end commit) that were executed between baseline and end
	 * commit, each with its number of executions in that range.
	 */
	protected List<UsageInfo> createRelevantUsageInfos(String pathPrefix, CommitDescriptor baselineCommit,
			CommitDescriptor endCommit) throws StorageException {
		// Each history read is pinned to its own commit's branch and timestamp.
		HistoryAccessOption endAccess = HistoryAccessOption.readTimestamp(endCommit.getBranchName(),
				endCommit.getTimestamp());
		HistoryAccessOption baselineAccess = HistoryAccessOption.readTimestamp(baselineCommit.getBranchName(),
				baselineCommit.getTimestamp());
		// Methods are listed only as of the end commit, so a method removed before it is not
		// reported even if it ran earlier in the range.
		List<AssociatedMethodInfo> methods = openProjectIndex(MethodInfoIndex.class, endAccess)
				.getMethodInfosForPathPrefix(StringUtils.stripPrefix(StringUtils.emptyIfNull(pathPrefix), "/"));
		List<String> keys = CollectionUtils.map(methods, AssociatedMethodInfo::getKey);
		// The loop below takes index i in keys, endCounts and baselineCounts to mean the same
		// method, so both count lists must be aligned with keys by position.
		List<Long> endCounts = openProjectIndex(MethodUsageCountIndex.class, endAccess).getValues(keys, true);
		List<Long> baselineCounts = openProjectIndex(MethodUsageCountIndex.class, baselineAccess).getValues(keys,
				true);

		List<UsageInfo> result = new ArrayList<>();
		for (int i = 0; i < methods.size(); i++) {
			// The usage in the range is the end count minus the baseline count, and a missing
			// count is 0. Example: end 120 and baseline 100 give 20.
			long executions = valueOrZero(endCounts.get(i)) - valueOrZero(baselineCounts.get(i));
			// Methods with a zero or negative difference are left out.
			if (executions > 0) {
				AssociatedMethodInfo method = methods.get(i);
				result.add(new UsageInfo(method.getUniformPath(), method.getAssociatedRegion(), method, executions));
			}
		}
		return result;
	}

	/** Returns the count or 0 if it is null. */
	private static long valueOrZero(Long count) {
		if (count == null) {
			return 0;
		}
		return count;
	}
}
