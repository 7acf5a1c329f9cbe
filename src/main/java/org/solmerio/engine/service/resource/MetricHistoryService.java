package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Returns the metric history for a resource.
 */
@ASolmeRioService(id = "metric-history/", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the metric history for a resource.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricTrendEntry>", description = "Returns the history of metric values for the resource given after the slash. "
		+ "The data is to be interpreted with respect to the metrics schema available via the metrics service. "
		+ "Note that the returned entries have the childMetrics attribute cleared to save transmission bandwidth.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricHistoryService.START_PARAMETER_NAME, description = "The begin of the history range (in milliseconds since 1970). If not provided, begins with first available data."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricHistoryService.END_PARAMETER_NAME, description = "The end of the history range (in milliseconds since 1970). If not provided, end with current date."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricHistoryService.LENGTH_PARAMETER_NAME, description = "The maximal number of milliseconds of history to return (backwards from the end). If the end timestamp is not defined, the end is fixed at the current date. Default is unlimited.") })
public class MetricHistoryService extends ResourceServiceBase {

	/** Name of the parameter with the branch. */
	/* package */static final String BRANCH_PARAMETER = "branch";

	/** Name of the parameter with the start of the history. */
	/* package */static final String START_PARAMETER_NAME = "start";

	/** Name of the parameter with the end of the history. */
	/* package */static final String END_PARAMETER_NAME = "end";

	/** Name of the parameter with the length of the history. */
	/* package */static final String LENGTH_PARAMETER_NAME = "max-milliseconds";

	/** The timestamp marking the beginning of history. */
	private static final long BEGINNING_OF_HISTORY = 1;

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
					throws StorageException, ServiceException {
		return getMetricHistory(query, uniformPath, getProjectStorageSystem(), getGlobalStorageSystem());
	}

	/* package */
	static List<MetricTrendEntry> getMetricHistory(HttpQuery query, String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem) throws StorageException, BadRequestException {
		CommitDescriptor startCommit = getStartCommit(query, projectStorageSystem);
		long now = DateUtils.getNow().getTime();
		CommitDescriptor endCommit = getEndCommit(query, projectStorageSystem, now);

		// The default of -1, like zero or any negative value, leaves the length unlimited.
		long maxMilliseconds = query.getLongParameter(LENGTH_PARAMETER_NAME, -1);
		if (maxMilliseconds > 0) {
			// Convert the provided end to an inclusive end.
			endCommit = new CommitDescriptor(endCommit.getBranchName(), 1 + endCommit.getTimestamp());
			// The start is clamped at BEGINNING_OF_HISTORY. With end 1001 and a length of 5000,
			// the start is 1, not -3999.
			startCommit = new CommitDescriptor(startCommit.getBranchName(),
					Math.max(BEGINNING_OF_HISTORY, Math.max(startCommit.getTimestamp(), endCommit.getTimestamp() - maxMilliseconds)));
		}

		List<TrendEntry<Object[]>> elementHistory = extractMetricHistory(uniformPath, startCommit, endCommit, projectStorageSystem, globalStorageSystem);
		// the trend comes newest first, the boundaries are checked at the oldest (first) and newest (last) entry
		Collections.sort(elementHistory);
		addValueForBoundaries(uniformPath, startCommit, endCommit, elementHistory, projectStorageSystem);
		// Boundary entries were inserted only at the front and back, so the list is sorted again
		// into TrendEntry's natural order.
		Collections.sort(elementHistory);

		return createResult(elementHistory);
	}

	/* package */
	static CommitDescriptor getEndCommit(HttpQuery query, SchemaAwareStorageSystem projectStorageSystem, long now)
			throws BadRequestException, StorageException {
		String endString = query.getStringParameter(END_PARAMETER_NAME);
		if (endString != null) {
			// The commit index is passed as a supplier, so it is opened only if parseCommit calls
			// it.
			return parseCommit(endString, () -> projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null));
		}

		// Use branch and the current timestamp as end
		String branch = query.getStringParameter(BRANCH_PARAMETER, getDefaultBranchName(projectStorageSystem));
		return new CommitDescriptor(branch, now);
	}

	private static CommitDescriptor getStartCommit(HttpQuery query, SchemaAwareStorageSystem projectStorageSystem)
			throws BadRequestException, StorageException {
		String startString = query.getStringParameter(START_PARAMETER_NAME);
		if (startString != null) {
			return parseCommit(startString, () -> projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null));
		}

		// Default: Use the start of the branch.
		String branch = query.getStringParameter(BRANCH_PARAMETER, getDefaultBranchName(projectStorageSystem));
		// A timestamp of 1 equals BEGINNING_OF_HISTORY, so addValueForBoundaries adds no start
		// entry for this default.
		return new CommitDescriptor(branch, 1);
	}

	/** Converts the trend entries into serializable metric trend entries. */
	private static List<MetricTrendEntry> createResult(List<TrendEntry<Object[]>> elementHistory) {
		List<MetricTrendEntry> serializableElementHistory = new ArrayList<>();
		for (TrendEntry<Object[]> entry : elementHistory) {
			long timestamp = entry.getTimestamp();
			Object[] value = entry.getValue();
			serializableElementHistory.add(new MetricTrendEntry(timestamp, value));
		}
		return serializableElementHistory;
	}

	/**
	 * Extracts the metric trend of the given path between the start and end
	 * commit.
	 */
	private static List<TrendEntry<Object[]>> extractMetricHistory(String uniformPath, CommitDescriptor start, CommitDescriptor end,
			SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException, BadRequestException {
		MetricTrendIndex trendIndex;
		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			trendIndex = projectStorageSystem.openProjectIndex(
					ProcessArtifactIndexes.PROCESS_METRICS_TREND_INDEX_TYPE, "process-metric-trend", null);
		} else if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			// Issue metric histories are read without the commit history and returned directly.
			return IssueMetricQueryUtils.getIssueMetricHistory(uniformPath, start.getTimestamp(), end.getTimestamp(), projectStorageSystem,
					globalStorageSystem);
		} else {
			trendIndex = projectStorageSystem.openProjectIndex(MetricTrendIndex.class, "metric-trend", null);
		}
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		// The real end is the first actual commit before the requested end, searched no further
		// back than the start. If none exists, the requested end is kept.
		CommitDescriptor realEnd = commitDescriptorIndex.getFirstActualCommitBefore(end, start.getTimestamp()).orElse(end);
		List<CommitDescriptor> relevantCommits = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(realEnd, start.getTimestamp());
		return trendIndex.extractTrend(uniformPath, relevantCommits);
	}

	/**
	 * Adds the metric values at the start and end boundaries to the history if
	 * they are not yet contained.
	 */
	private static void addValueForBoundaries(String uniformPath, CommitDescriptor start, CommitDescriptor end,
			List<TrendEntry<Object[]>> elementHistory, SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// Issue metric histories never receive boundary entries.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return;
		}

		// 1. If we have not completely filled the history, the metric value did not
		// change until the start.
		if (start.getTimestamp() != BEGINNING_OF_HISTORY && (elementHistory.isEmpty()
				|| elementHistory.get(0).getTimestamp() != start.getTimestamp())) {
			addTrendEntry(uniformPath, start, elementHistory, 0, projectStorageSystem);
		}

		// 2. We must also add data for the end time.
		if (elementHistory.isEmpty() || CollectionUtils.getLast(elementHistory).getTimestamp() != end.getTimestamp()) {
			// An end in the future is replaced with the current time.
			CommitDescriptor endDescriptor = end;
			if (end.getTimestamp() > System.currentTimeMillis()) {
				endDescriptor = new CommitDescriptor(end.getBranchName(), DateUtils.getNow().getTime());
			}
			addTrendEntry(uniformPath, endDescriptor, elementHistory, elementHistory.size(), projectStorageSystem);
		}
	}

	/**
	 * Adds the metric values at the given commit to the history at the given
	 * position.
	 */
	private static void addTrendEntry(String uniformPath, CommitDescriptor commit, List<TrendEntry<Object[]>> elementHistory, int insertionPos,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		MetricDirectoryEntry startEntry = getMetricEntry(uniformPath, commit, projectStorageSystem);
		// If the path has no metric entry at that commit, no boundary entry is added.
		if (startEntry == null) {
			return;
		}

		Object[] values = startEntry.getValues();
		TrendEntry<Object[]> trendEntry = new TrendEntry<>(commit.getTimestamp(), values);
		elementHistory.add(insertionPos, trendEntry);
	}

	/** Get metric entry for the given path at the given time. */
	private static MetricDirectoryEntry getMetricEntry(String uniformPath, CommitDescriptor commit,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// The directory index is read as of this branch and timestamp.
		HistoryAccessOption historyOption = HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
		MetricDirectoryIndex index = openMetricDirectoryIndex(uniformPath, projectStorageSystem, historyOption);
		return index.getValue(uniformPath);
	}

}
