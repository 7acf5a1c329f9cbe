package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Reads the time interval of services from the parameters "baseline" and
 * "end" (commits as [branch:]timestamp).
 */
public class TimeIntervalBasedServiceUtils {

	/** Name of the baseline parameter. */
	private static final String BASELINE_PARAMETER = "baseline";

	/** Name of the end parameter. */
	private static final String END_PARAMETER = "end";

	/** Returns the baseline commit; without parameter the beginning of the default branch. */
	public static CommitDescriptor getBaselineCommit(HttpQuery query,
			IFactory<CommitDescriptorIndex, StorageException> commitIndexFactory)
			throws BadRequestException, StorageException {
		String baseline = query.getStringParameter(BASELINE_PARAMETER);
		if (baseline == null) {
			// Timestamp 0 as the baseline means the range starts at the very beginning of the
			// default branch. The commit index is opened only when the default branch name is
			// needed.
			return new CommitDescriptor(commitIndexFactory.create().getDefaultBranchName(), 0);
		}
		// A given value is parsed as [branch:]timestamp, and its errors surface through
		// parseCommit's declared exceptions.
		return SolmeRioServiceBase.parseCommit(baseline, commitIndexFactory);
	}

	/** Returns the end commit; without parameter the current time on the default branch. */
	public static CommitDescriptor getEndCommit(HttpQuery query,
			IFactory<CommitDescriptorIndex, StorageException> commitIndexFactory)
			throws BadRequestException, StorageException {
		String end = query.getStringParameter(END_PARAMETER);
		if (end == null) {
			// The current time is read on every call, so two calls without "end" give different
			// end commits.
			return new CommitDescriptor(commitIndexFactory.create().getDefaultBranchName(),
					System.currentTimeMillis());
		}
		return SolmeRioServiceBase.parseCommit(end, commitIndexFactory);
	}
}
