/*
 * Serves a treemap of how often files under a uniform path changed between a start and an end
 * commit. processQuery first counts change-log entries per file across the commits between the
 * two. It then opens metric directory indexes at both commits and passes them, together with those
 * counts, to a ChangeTreeMapBuilder. The built tree is laid out to the requested dimensions and
 * returned, and builder failures are reported as internal service errors.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.service.findings.DeltaAnalysisServiceBase;
import com.melnevo.service.metrics.treemap.builder.ChangeTreeMapBuilder;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.IndexUtils;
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
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * Finds and displays changes along two commits.
 */
@ASolmeRioService(id = "change-treemap", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service to retrieve a treemap of change frequencies. Different colors depict the type of change: Deletions are red, edits are blue and additions are green.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns the treemap data.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "area-metric", description = "The index for the metric used to determine the area of the displayed nodes.", required = true),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout.") })
public class ChangeTreeMapService extends DeltaAnalysisServiceBase {

	protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws ServiceException, StorageException {
		// Runs before any index is opened, so a query without area-metric is rejected before any
		// storage work is done.
		query.requireParameter("area-metric");
		int areaMetric = query.getIntParameter("area-metric", -1);
		// The change count uses a copy of end with an incremented timestamp, while the metric
		// indexes below are read at end itself.
		Map<String, Integer> changeCount = getChangeCount(start, end.cloneWithIncrementedTimestamp(),
				uniformPath);

		MetricDirectoryIndex startMetricDirectoryIndex = openMetricDirectoryIndex(uniformPath, start);
		MetricDirectoryIndex endMetricDirectoryIndex = openMetricDirectoryIndex(uniformPath, end);
		// The builder gets the same change-count map, so files that never appear in the log have
		// no entry in it.
		ChangeTreeMapBuilder changeTreeMapBuilder = new ChangeTreeMapBuilder(TreeMapServiceBase.DEFAULT_INCLUDE_PATTERN,
				null, startMetricDirectoryIndex, endMetricDirectoryIndex, areaMetric, getLogger(), changeCount);

		TreeMapNode rootNode;
		try {
			rootNode = changeTreeMapBuilder.buildTreeMap(uniformPath);
		} catch (TreeMapBuilderException e) {
			// The builder exception is kept as the cause, so the original failure stays visible
			// behind the service error.
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}
		// Layout sets each node's rectangle, which is why it must run after the tree is fully
		// built. The size comes from the query's width and height parameters.
		new MixedTreeMapAlgorithm().layout(rootNode, TreeMapServiceBase.getDimension(
				query));
		return rootNode;
	}

	/**
	 * Helper method for opening a {@link MetricDirectoryIndex}. A uniform path
	 * is required to have a separate file for each file.
	 *
	 * @param uniformPath the uniform path to open the index for
	 * @param commit the timestamp where the index is needed
	 */
	private MetricDirectoryIndex openMetricDirectoryIndex(String uniformPath, CommitDescriptor commit)
			throws StorageException {
		// The index is read at the commit's own branch and timestamp, so the start and end trees
		// can differ in which files exist.
		return ResourceServiceBase.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(),
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
	}

	private Map<String, Integer> getChangeCount(CommitDescriptor start, CommitDescriptor end, String uniformPath)
			throws StorageException {
		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());
		List<CommitDescriptor> commits = getRelevantCommits(start, end, uniformPath);
		// The same path limits both the commits considered and the entries returned, so only files
		// under uniformPath are counted.
		List<RepositoryLogFileEntry> entries = logFileIndex.getEntriesByCommitsAndPath(commits, uniformPath);
		CounterSet<String> result = new CounterSet<>();
		for (RepositoryLogFileEntry entry : entries) {
			// Each log entry adds one to its file's count. For example, three entries for one
			// file, in one or several commits, give that file the value 3.
			result.inc(entry.getUniformPath());
		}
		return result.toMap();
	}
}
