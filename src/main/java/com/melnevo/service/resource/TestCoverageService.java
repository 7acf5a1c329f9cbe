/*
 * Builds the line coverage of one element by merging the per-partition coverage of external
 * analysis results, then correcting it against the element's content and, on request, adjusting it
 * to a pretty-printed layout. processQuery rejects recursive queries and answers process-step
 * paths with an empty LineCoverageInfo. loadCoverage drives the rest, calling
 * loadAndMergeCoverageData, which reads the partition list, the coverage per partition and the
 * oldest last-update time among partitions that have data. A null return means no coverage is
 * available for the path.
 */
package com.melnevo.service.resource;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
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
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageUtils;

/**
 * Serves test coverage information for a resource.
 */
@ASolmeRioService(id = TestCoverageService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the test coverage data for an element. This may return null if no test coverage is available.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "LineCoverageInfo", description = "Returns the line coverage data for an element.")
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "pretty", required = false, description = "If this is true, the coverage is adjusted to match a pretty printed version of the code."),
        @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = TestCoverageService.INCLUDE_METHOD_COVERAGE_PARAMETER_NAME, required = false, description = "If this is true, the coverage will include method-accurate coverage. Defaults to false")})
public class TestCoverageService extends ResourceServiceBase {

    /**
     * The name of this service.
     */
    public static final String SERVICE_NAME = "test-coverage";

    /**
     * Parameter name for including method coverage data.
     */
    public static final String INCLUDE_METHOD_COVERAGE_PARAMETER_NAME = "include-method-coverage";

    // The architecture prefix is removed before the process-artifact check, so that check and
    // every later index lookup see the plain path.
    @Override
    protected Object processQuery(HttpQuery query, String uniformPath,
            HistoryAccessOption historyAccessOption, boolean recursive)
            throws StorageException, ServiceException {
        uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);

        if (recursive) {
            // Coverage is served per file, so recursive queries are refused with a not-found
            // error.
            throw new ServiceNotFoundException("Recursive not supported!");
        }

        if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
            // Test coverage for process steps does not exist
            return new LineCoverageInfo(false);
        }

        return loadCoverage(query, uniformPath, historyAccessOption);
    }

    // Returns null when no partition has coverage for the path or the content index has no entry
    // for it; otherwise returns the merged result, adjusted for pretty printing if requested.
    private Object loadCoverage(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption)
            throws StorageException, ServiceNotFoundException, InternalServiceException {
        LineCoverageInfo result = loadAndMergeCoverageData(uniformPath, historyAccessOption,
                query.getBooleanParameter(INCLUDE_METHOD_COVERAGE_PARAMETER_NAME));
        if (result == null) {
            return null;
        }

        // The content index is opened only after coverage is known to exist, so a path without
        // coverage never touches it.
        TokenElementIndex contentIndex = openContentIndex(uniformPath, historyAccessOption);
        TokenElementInfo elementInfo = contentIndex.getValue(uniformPath);
        if (elementInfo == null) {
            return null;
        }

        // The correction runs on the merged result before the pretty-print step, so any adjustment
        // starts from the corrected coverage.
        CoverageMetricSynchronizerBase.correctLineCoverage(elementInfo, result, elementInfo.getShallowEntities(),
                true);
        boolean pretty = query.getBooleanParameter("pretty");

        if (pretty) {
            LocationAdjuster adjuster = TokenElementService.getPrettyPrintingAdjuster(uniformPath,
                    historyAccessOption, getProjectStorageSystem());
            try {
                // A SolmeRioException from the adjustment becomes an InternalServiceException that
                // names the path and keeps the cause.
                return LineCoverageUtils.adjustCoverageInfo(result, adjuster);
            } catch (SolmeRioException e) {
                throw new InternalServiceException("Error adjusting coverage information for " + uniformPath + ": "
                        + e.getMessage(), e);
            }
        }

        return result;
    }

    // coverageInfos is read position by position against partitions: entry i belongs to partition
    // i, and a null entry means that partition holds no coverage for the file.
    private LineCoverageInfo loadAndMergeCoverageData(String uniformPath,
            HistoryAccessOption historyAccessOption, boolean includeMethodAccurateCoverage) throws StorageException {
        LineCoverageIndex coverageIndex = openProjectIndex(LineCoverageIndex.class, historyAccessOption);
        List<String> partitions = getPartitions();
        List<LineCoverageInfo> coverageInfos = coverageIndex.getAllCoverageForFile(partitions, uniformPath);

        // Only partitions that actually hold data count toward the timestamp; for example,
        // partitions [a, b, c] with coverage only in a and c pass [a, c] to getOldestTimestamp.
        List<String> partitionsWithCoverage = new ArrayList<>();
        for (int i = 0; i < partitions.size(); i++) {
            if (coverageInfos.get(i) != null) {
                partitionsWithCoverage.add(partitions.get(i));
            }
        }

        // No partition with data means no coverage at all, which loadCoverage passes on as a null
        // response.
        if (partitionsWithCoverage.isEmpty()) {
            return null;
        }

        long timestamp = getOldestTimestamp(partitionsWithCoverage, historyAccessOption);
        // The merged info starts as not method-accurate and carries the oldest update time among
        // the contributing partitions, so it is only as fresh as the stalest one.
        LineCoverageInfo result = new LineCoverageInfo(timestamp, false);

        // Method-accurate entries are skipped unless requested, and the result becomes
        // method-accurate as soon as any included entry is. If every entry is skipped, the result
        // is still returned, holding only what its constructor set.
        for (LineCoverageInfo coverageInfo : coverageInfos) {
            if (coverageInfo != null && shouldBeIncluded(coverageInfo, includeMethodAccurateCoverage)) {
                result.addAll(coverageInfo);
                result.setMethodAccurate(result.isMethodAccurate() || coverageInfo.isMethodAccurate());
            }
        }

        return result;
    }

    // True for every entry that is not method-accurate, and for method-accurate entries only when
    // the include-method-coverage parameter is set.
    private static boolean shouldBeIncluded(LineCoverageInfo coverageInfo, boolean includeMethodAccurateCoverage) {
        return !coverageInfo.isMethodAccurate() || includeMethodAccurateCoverage;
    }

    // Missing update values are dropped and the smallest remaining one wins; for example, updates
    // 5000 and 3000 give 3000, and all-null values give Long.MAX_VALUE.
    private long getOldestTimestamp(List<String> partitions, HistoryAccessOption historyAccessOption)
            throws StorageException {
        ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = openProjectIndex(
                ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);

        return partitionLastUpdateIndex.getValues(partitions).stream()
                .filter(Objects::nonNull)
                .mapToLong(x -> x).min().orElse(Long.MAX_VALUE);
    }

    // The partition index is opened with a null history option rather than the query's, unlike the
    // coverage and update indexes.
    private List<String> getPartitions() throws StorageException {
        ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex = openProjectIndex(
                ExternalAnalysisPartitionIndex.class, null);
        return externalAnalysisPartitionIndex.getPartitions();
    }
}
