/*
 * Returns the derived test coverage of an element, stamped with the oldest last-update time among
 * the external analysis partitions that hold line coverage for its source files. It returns null
 * when no partitions exist, when the element has no derived coverage, or when none of the
 * partitions holds coverage for any of its source paths.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageInfo;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Returns {@link DerivedTestCoverageInfo} for an element.
 */
@ASolmeRioService(id = "simulink-test-coverage", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
public class SimulinkTestCoverageService extends ResourceServiceBase {
	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive) throws StorageException {
		// The partition list is read with a null history option, while the coverage and update
		// indices below use the request's option.
		ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex = openProjectIndex(
				ExternalAnalysisPartitionIndex.class, null);
		List<String> partitions = externalAnalysisPartitionIndex.getPartitions();
		if (partitions.isEmpty()) {
			// we cannot have any coverage since no partitions exist
			return null;
		}

		DerivedTestCoverageIndex testCoverageIndex = openProjectIndex(DerivedTestCoverageIndex.class,
				historyAccessOption);
		DerivedTestCoverageInfo testCoverageInfo = testCoverageIndex.getValue(uniformPath);
		if (testCoverageInfo == null) {
			// we have no coverage information for this element
			return null;
		}

		LineCoverageIndex lineCoverageIndex = openProjectIndex(LineCoverageIndex.class, historyAccessOption);
		// Source paths are deduplicated so each path is requested only once per partition.
		List<String> sourcePaths = testCoverageInfo.getSourceUniformPathAsStream().distinct()
				.collect(Collectors.toList());
		List<String> partitionsContainingCoverage = new ArrayList<>();

		for (String partition : partitions) {
			// Null entries are dropped, so a partition counts only if it holds coverage for at
			// least one of the source paths.
			List<LineCoverageInfo> partitionCoverageInfos = lineCoverageIndex
					.getCoverageInfos(partition, sourcePaths).stream()
					.filter(Objects::nonNull).collect(Collectors.toList());

			if (!partitionCoverageInfos.isEmpty()) {
				partitionsContainingCoverage.add(partition);
			}
		}

		if (partitionsContainingCoverage.isEmpty()) {
			// we found no coverage in any partition
			return null;
		}

		ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);
		// Example: if partitions p1 and p2 hold coverage and were last updated at 100 and 50, the
		// timestamp is 50. Missing update times are skipped, and if all are missing the result is
		// Long.MAX_VALUE.
		long oldestTimestamp = partitionLastUpdateIndex.getValues(partitionsContainingCoverage).stream()
				.filter(Objects::nonNull)
				.mapToLong(x -> x)
				.min()
				.orElse(Long.MAX_VALUE);

		testCoverageInfo.setTimestamp(oldestTimestamp);
		return testCoverageInfo;
	}

}
