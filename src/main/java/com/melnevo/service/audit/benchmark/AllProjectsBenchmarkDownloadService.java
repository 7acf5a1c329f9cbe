/*
 * Builds an admin-only ZIP download holding one benchmark JSON per project on the instance.
 * process lists every project key, opens the analysis profile index once, and writes all entries
 * into an in-memory ZIP. appendBenchmarkResultForProject opens that project's indexes at the head
 * of its default branch, computes the result through
 * ProjectBenchmarkDownloadService.getBenchmarkResult and writes it as one entry. A project whose
 * computation throws InternalServiceException is logged and left out, so the archive can hold
 * fewer entries than there are projects.
 */
package com.melnevo.service.audit.benchmark;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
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
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Generates benchmark JSONs for all projects existing on this instance and generates a ZIP file from it.
 */
@ASolmeRioService(id = "all-project-benchmark", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows downloading the benchmark results for a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A ZIP file with JSON files.", description = "A download of the benchmark result.")
public class AllProjectsBenchmarkDownloadService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before any index is opened or any archive bytes are produced.
		getPermissions().checkAdminProjects();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		// Each key is also the name of the storage partition read in
		// appendBenchmarkResultForProject.
		List<String> projectNames = projectIndex.getAllKeys();

		// One global index is shared by every project's computation instead of being reopened for
		// each project.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);

		// The whole archive is kept in memory; its bytes are read only after the try block,
		// because closing the ZipOutputStream writes the ZIP central directory.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try (ZipOutputStream zos = new ZipOutputStream(bos);) {
			for (String projectName : projectNames) {
				appendBenchmarkResultForProject(zos, projectName, analysisProfileIndex);
			}
		} catch (IOException e) {
			// An IOException while writing aborts the whole download, unlike a per-project
			// InternalServiceException, which is caught inside the loop.
			throw new InternalServiceException(e);
		}

		HttpResult result = new HttpResult(EMimeType.ZIP, bos.toByteArray());
		// The client receives the archive as a file download named benchmark-data with the zip
		// extension.
		result.addFileDownloadHeader("benchmark-data", "zip");

		return result;
	}

	/** Appends the benchmark result for the given project to the zip stream */
	private void appendBenchmarkResultForProject(ZipOutputStream zos, String projectName,
			AnalysisProfileIndex analysisProfileIndex) throws StorageException, IOException {
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystem().getPartition(projectName));

		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		// Metrics and findings are both read at this head state of the default branch, so they
		// describe the same revision.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHead(commitDescriptorIndex.getDefaultBranchName());
		MetricDirectoryIndex metricDirectoryIndex = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
				"metrics-dir", historyAccess);
		// The metric schema is read through an unbranched copy of the option rather than the
		// branch-specific one.
		MetricSchemaIndex metricSchemaIndex = projectStorageSystem.openProjectIndex(MetricSchemaIndex.class,
				"metric-schema", historyAccess.cloneToUnbranchedAccessOption());
		TrackedFindingsIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
				historyAccess);
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		RepositoryLogIndex logIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);

		try {
			// The result is computed before putNextEntry, so a failure here leaves no empty or
			// partial entry in the archive; StorageException and IOException are not caught and
			// stop the whole export.
			ProjectBenchmarkDownloadService.BenchmarkResult benchmarkResult = ProjectBenchmarkDownloadService
					.getBenchmarkResult(projectName, historyAccess, metricDirectoryIndex, metricSchemaIndex,
							findingsIndex, logIndex, metaIndex, analysisProfileIndex, getServiceInfo());
			ZipEntry zipEntry = new ZipEntry(getExportFileName(projectName));
			// Entries appear in the order of the project keys returned by the project index.
			zos.putNextEntry(zipEntry);
			zos.write(StringUtils.stringToBytes(JsonUtils.serializeToJSON(benchmarkResult)));
			zos.closeEntry();
		} catch (InternalServiceException e) {
			// The project is skipped after logging, and the loop in process continues with the
			// next project.
			getLogger().warn("Creating benchmark result failed for: " + projectName + " with exception " + e.getMessage());
		}
	}

	/** Returns the file name of the given project's export. */
	private static String getExportFileName(String projectName) {
		// For a project named alpha, this gives alpha, a hyphen, the CURRENT_VERSION value, then
		// .json.
		return projectName + "-" + EMelnevoVersion.CURRENT_VERSION + ".json";
	}

}
