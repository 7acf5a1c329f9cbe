/*
 * Handles the common request flow for resource services and chooses which project index or schema
 * serves a given path. process checks read permission, turns the query target into a uniform path
 * without a trailing slash, reads the recursive flag and history option, and passes them to the
 * subclass's processQuery. It serializes the returned object unless it is already an HttpResult.
 * The static helpers branch on the path: issue metric paths get the in-memory issue schema or are
 * rejected by the index openers, process artifact paths get dedicated process indexes, and all
 * other paths get the project-wide indexes. The instance overloads pass this service's project
 * storage system to these helpers.
 */
package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for all services displaying resource information. */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "recursive", description = "If this parameter is set to 'true', the query is recursive "
				+ "and results for all elements in the sub-tree are returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time "
				+ "(in milliseconds since 1970) for which the data should be provided. "
				+ "This can optionally be prefixed by the name of the branch, followed by a colon.") })
public abstract class ResourceServiceBase extends
		AnalysisAwareQueryBasedCachingService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// The permission check runs before any path parsing or index access, so a caller without
		// read access never reaches processQuery.
		getPermissions().checkRead();

		// Stripping the "/" suffix after cleaning keeps a trailing slash out of the lookup key, so
		// a target such as "src/" is queried as "src".
		String uniformPath = StringUtils.stripSuffix(
				UniformPathUtils.cleanPath(query.getTarget()), "/");
		boolean recursive = query.getBooleanParameter("recursive");

		// Subclasses receive the already normalized path and the history option derived once here,
		// so they need not parse the target or the timestamp parameter themselves.
		Object result = processQuery(query, uniformPath,
				determineHistoryOption(query), recursive);

		// A subclass can return an HttpResult to shape the response itself; any other value,
		// including null (for which instanceof is false), is serialized.
		if (result instanceof HttpResult) {
			return (HttpResult) result;
		}
		return serializeObjectToHttp(result, query);
	}
	
	/**
	 * Returns whether architecture paths should be resolved. Returns false by
	 * default.
	 */
	protected boolean shouldResolveArchitecturePaths() {
		return false;
	}

	/** Process query implementation. */
	protected abstract Object processQuery(HttpQuery query,
			String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws ServiceException, StorageException;

	/** Returns the schema for metric directory indexes. */
	protected MetricDirectorySchema getMetricDirectorySchema(
			String uniformPath) throws StorageException {
		// This two-argument overload fixes the history option to the unbranched head, so the
		// schema is read there regardless of the query's history option.
		return getMetricDirectorySchema(uniformPath,
				getProjectStorageSystem());
	}
	
	/** Returns the schema for metric directory indexes. */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccess) throws StorageException {
		// Issue metric paths get a schema created in code rather than one read from a stored
		// index.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return IssueMetricIndex.createMetricSchema();
		}

		// This check comes after the issue metric check, so a path that satisfies both predicates
		// gets the issue metric schema.
		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			MetricSchemaIndex processMetricSchemaIndex = projectStorageSystem
					.openProjectIndex(
							ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE,
							"process-metric-schema",
							historyAccess);
			return processMetricSchemaIndex.getPublicSchema();
		}

		// Every path that is neither an issue metric nor a process artifact path falls through to
		// the project-wide schema index.
		MetricSchemaIndex metricSchemaIndex = projectStorageSystem
				.openProjectIndex(MetricSchemaIndex.class,
						"metric-schema",
						historyAccess);
		return metricSchemaIndex.getPublicSchema();
	}

	
	/** Returns the schema for metric directory indexes. */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return getMetricDirectorySchema(uniformPath, projectStorageSystem,
				HistoryAccessOption.readHeadUnbranched());
	}
	

	/**
	 * Returns an index for accessing file contents. This is either the
	 * project-wide {@link TokenElementIndex} of the project or an index of a
	 * process-artifact.
	 */
	protected TokenElementIndex openContentIndex(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Runs first, so an issue metric path fails with a StorageException instead of opening the
		// project token index.
		preventIssueMetricPaths(uniformPath);

		// Process artifact content lives in its own index type, opened through this service's
		// storage.
		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			return openProjectIndex(
					ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE,
					"process-artifacts",
					historyAccessOption);
		}

		return IndexUtils.openTokenElementIndex(getProjectStorageSystem(),
				historyAccessOption);
	}

	/** Returns a container index (e.g. for querying directory information). */
	protected ContainerIndex openContainerIndex(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openContainerIndex(uniformPath,
				getProjectStorageSystem(), historyAccessOption);
	}
	
	/** Returns a container index (e.g. for querying directory information). */
	public static ContainerIndex openContainerIndex(String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Same guard as for content: the container index is never opened for issue metric paths,
		// which ResourceInfoService and ResourceTypeService answer from openIssueMetricIndex
		// instead.
		preventIssueMetricPaths(uniformPath);

		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			return projectStorageSystem
					.openProjectIndex(
							ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE,
							"process-dir", historyAccessOption);
		}

		return projectStorageSystem.openProjectIndex(ContainerIndex.class,
				"dir", historyAccessOption);
	}

	/**
	 * Returns a metric directory index (e.g. for querying directory
	 * information).
	 */
	protected MetricDirectoryIndex openMetricDirectoryIndex(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(),
				historyAccessOption);
	}
	
	/**
	 * Returns a metric directory index (e.g. for querying directory
	 * information).
	 */
	public static MetricDirectoryIndex openMetricDirectoryIndex(String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Guard shared with the other openers; callers such as MetricHotspotService get a
		// StorageException for issue metric paths.
		preventIssueMetricPaths(uniformPath);

		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			return projectStorageSystem.openProjectIndex(
					ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE,
					"process-metrics-dir",
					historyAccessOption);
		}

		return projectStorageSystem.openProjectIndex(
				MetricDirectoryIndex.class, "metrics-dir", historyAccessOption);
	}

	/**
	 * Prevent obtaining explicit index access to issue metrics as these are
	 * served through a virtual global index
	 **/
	private static void preventIssueMetricPaths(String uniformPath)
			throws StorageException {
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			// Thrown as a StorageException, which every opener already declares, so the rejection
			// reaches the caller as a storage failure.
			throw new StorageException(
					"Index not explicitly supported for issue metric path: "
							+ uniformPath);
		}
	}

	/** Returns the project global issue metric index. */
	protected IssueMetricIndex openIssueMetricIndex() throws StorageException {
		// No uniform path is taken: one index serves every issue metric path.
		return openProjectIndex(IssueMetricIndex.class, null);
	}
}
