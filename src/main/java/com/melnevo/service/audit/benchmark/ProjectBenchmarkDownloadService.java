/*
 * Builds a JSON download that summarizes one project at the head of its default branch. process
 * opens the project and global indexes for that point in time and passes them to
 * getBenchmarkResult. getBenchmarkResult fills a BenchmarkResult with the root-level metric
 * values, finding counts per group, commit and author counts from the repository log, and the
 * languages of the project's analysis profile. getBenchmarkResult is static and takes every index
 * as a parameter, so it can also run on indexes opened elsewhere. BenchmarkResult has private
 * fields and no setters: the enclosing class writes them directly, and JsonUtils then serializes
 * the object.
 */
package com.melnevo.service.audit.benchmark;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Allows downloading the benchmark result of a project: the project metrics, the number of findings per group and
 * the size of its history at the head of the default branch.
 */
@ASolmeRioService(id = "project-benchmark", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows downloading the benchmark result for a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A JSON file.", description = "A download of the benchmark result.")
public class ProjectBenchmarkDownloadService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only project administrators may download, and this check runs before any index is
		// opened.
		getPermissions().checkAdminProjects();
		String projectName = getServiceInfo().getProjectName();
		// The metric, findings and metric-schema indexes are opened relative to this head, and the
		// log is later cut off at its timestamp. The schema is read unbranched, while the log,
		// meta and profile indexes get no access option.
		HistoryAccessOption head = HistoryAccessOption.readHead(getDefaultBranchName());
		BenchmarkResult result = getBenchmarkResult(projectName, head,
				openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", head),
				openProjectIndex(MetricSchemaIndex.class, "metric-schema", head.cloneToUnbranchedAccessOption()),
				openProjectIndex(TrackedFindingsIndex.class, head), openProjectIndex(RepositoryLogIndex.class, null),
				openProjectIndex(MetaIndex.class, null), openGlobalIndex(AnalysisProfileIndex.class, null),
				getServiceInfo());
		HttpResult httpResult = new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(result));
		// The downloaded file is named from the project name and the current version, joined by a
		// hyphen, with a json extension.
		httpResult.addFileDownloadHeader(projectName + "-" + EMelnevoVersion.CURRENT_VERSION, "json");
		return httpResult;
	}

	/**
	 * Computes the benchmark result of the project from the given indexes (opened at the analyzed point in time).
	 * 
	 * @throws InternalServiceException
	 *             if the project has no metrics (e.g. is not analyzed yet).
	 */
	public static BenchmarkResult getBenchmarkResult(String projectName, HistoryAccessOption historyAccess,
			MetricDirectoryIndex metricDirectoryIndex, MetricSchemaIndex metricSchemaIndex,
			TrackedFindingsIndex findingsIndex, RepositoryLogIndex logIndex, MetaIndex metaIndex,
			AnalysisProfileIndex analysisProfileIndex, ISolmeRioServiceInfo serviceInfo)
			throws InternalServiceException, StorageException {
		// The entry under the empty key is treated as the project root. If it is missing, the
		// request fails rather than returning an empty benchmark.
		MetricDirectoryEntry rootEntry = metricDirectoryIndex.getValue("");
		if (rootEntry == null) {
			throw new InternalServiceException("No metrics available for project " + projectName);
		}
		BenchmarkResult result = new BenchmarkResult(projectName, historyAccess.getTimestamp());

		// Schema entry i names value i of the root entry. Only numeric and string values are kept,
		// so other value types are dropped. The TreeMap orders metrics by name, and a repeated
		// name keeps the later value.
		MetricDirectorySchema schema = metricSchemaIndex.getSchema(true);
		for (int i = 0; i < schema.size(); i++) {
			Object value = rootEntry.getValue(i);
			if (value instanceof Number || value instanceof String) {
				result.metrics.put(schema.getEntry(i).getName(), value);
			}
		}

		// Every finding of every file is counted under its group name. merge with Integer::sum
		// starts a new group at 1, so three findings in one group yield 3.
		for (List<TrackedFinding> findings : findingsIndex.getAllEntries().extractSecondList()) {
			for (TrackedFinding finding : findings) {
				result.findingsPerGroup.merge(finding.getGroupName(), 1, Integer::sum);
			}
		}

		Set<String> authors = new HashSet<>();
		// Each log entry from time 0 up to the analyzed timestamp counts as one commit. The set
		// removes duplicate authors, so 5 commits by 2 people give commits 5 and authors 2.
		for (RepositoryLogEntry entry : logIndex.getEntries(0, historyAccess.getTimestamp())) {
			result.commits++;
			authors.add(entry.getAuthor());
		}
		result.authors = authors.size();

		// Without a project configuration, the profile name stays null and the language list stays
		// empty.
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		if (configuration != null) {
			result.analysisProfile = configuration.getAnalysisProfileName();
			// A global profile with the configured name takes precedence. The configuration's
			// embedded profile is used only when the global index has no profile of that name.
			AnalysisProfile profile = analysisProfileIndex.getValue(result.analysisProfile);
			if (profile == null) {
				profile = configuration.getEmbeddedProfile();
			}
			if (profile != null) {
				// Languages are stored as enum constant names in alphabetical order, so their
				// order in the JSON does not depend on the order the profile returns them in.
				result.languages.addAll(profile.getLanguages().stream().map(Enum::name).sorted().toList());
			}
		}
		return result;
	}

	/** The benchmark data of one project, serialized as JSON. */
	public static class BenchmarkResult {

		/** The project. */
		private final String project;

		/** The analyzed point in time. */
		private final long timestamp;

		/** The name of the analysis profile. */
		private String analysisProfile;

		/** The languages of the analysis profile. */
		private final List<String> languages = new ArrayList<>();

		/** The metric values of the project root by metric name. */
		private final Map<String, Object> metrics = new TreeMap<>();

		/** The number of findings by findings group. */
		private final Map<String, Integer> findingsPerGroup = new TreeMap<>();

		/** The number of analyzed commits. */
		private int commits;

		/** The number of distinct authors. */
		private int authors;

		/** Constructor. */
		private BenchmarkResult(String project, long timestamp) {
			this.project = project;
			this.timestamp = timestamp;
		}
	}
}
