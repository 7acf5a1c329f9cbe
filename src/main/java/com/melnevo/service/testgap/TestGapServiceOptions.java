package com.melnevo.service.testgap;

import com.melnevo.index.testgap.ExecutedMethodIndex;

import java.util.List;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;

/**
 * This class's purpose is to de-duplicate reading the query parameters of the
 * service and simplifying the calls into the TestGapInfo and Index objects.
 */
public class TestGapServiceOptions {
    /** See {@link TestGapServiceBase#getPathPrefix(HttpQuery)}. */
    public final String pathPrefix;

    /**
     * See {@link TestGapServiceBase#isExecutionOnlyQuery(HttpQuery)}.
     */
    public final boolean executionOnly;

    /**
     * See {@link TestGapServiceBase#getBaseline(HttpQuery)}.
     */
    public final CommitDescriptor baselineCommit;

    /**
     * See {@link TestGapServiceBase#getEndCommit(HttpQuery)}.
     */
    public final CommitDescriptor endCommit;

    /**
     * See {@link TestGapServiceBase#getPartitions(HttpQuery, String)}.
     */
    public final List<String> partitions;

    /**
     * See {@link TestGapServiceBase#getCrossAnnotationIndexes(HttpQuery)}.
     */
    public final List<ExecutedMethodIndex> crossAnnotationIndexes;

    /**
     * Field order matters: partitions depend on endCommit's branch, so endCommit must be read
     * first.
     */
    protected TestGapServiceOptions(TestGapServiceBase service, HttpQuery query)
            throws StorageException, ServiceException {
        pathPrefix = TestGapServiceBase.getPathPrefix(query);
        executionOnly = TestGapServiceBase.isExecutionOnlyQuery(query);
        baselineCommit = service.getBaseline(query);
        endCommit = service.getEndCommit(query);
        // Partitions are validated against the end commit's branch, not the baseline's.
        partitions = service.getPartitions(query, endCommit.getBranchName());
        // Throws when any matched cross-annotation project is unreadable, so construction fails as
        // a whole.
        crossAnnotationIndexes = service.getCrossAnnotationIndexes(query);
    }

    /** Whether the path prefix denotes an architecture artifact. */
    public boolean isArchitecturePath() {
        return ArchitectureMetricsUtils
                .isArchitectureArtifactPath(pathPrefix);
    }

    /** Returns read access at the timestamp of the end commit. */
    public HistoryAccessOption readAccessAtEndCommit() {
        // Reads at the end commit's timestamp on its branch, the same access process uses for
        // issue data.
        return HistoryAccessOption.readTimestamp(endCommit.getBranchName(),
                endCommit.getTimestamp());
    }
}
