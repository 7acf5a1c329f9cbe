/*
 * Turns each file's corrected line coverage into two metric values, the covered line count and the
 * coverable line count, and writes them under the two partition names returned below. The base
 * class collects the changed paths and calls updateCoverageMetrics; paths without a content entry
 * are dropped by the loader, while paths without coverage still get values from an empty coverage
 * info.
 */
package com.melnevo.index.testcoverage;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes line coverage - test-coverable-lines and test-covered-lines.
 */
@ASolmeRioProcessor(description = "Synchronizes the line coverage metrics.")
public class LineCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/** Coverable lines metric name */
	public static final String COVERABLE_LINES_PARTITION = "test-coverable-lines";

	/** Covered lines metric name */
	public static final String COVERED_LINES_PARTITION = "test-covered-lines";

	/**
	 * Loads the corrected coverage infos and stores the number of covered and coverable lines per file.
	 */
	@Override
	protected void updateCoverageMetrics(List<String> uniformPaths) throws StorageException {
		PairList<String, LineCoverageInfo> coverageInfos = loadCoverageInfosWithCorrection(uniformPaths);

		PairList<String, Double> coveredLinesData = new PairList<>();
		PairList<String, Double> coverableLinesData = new PairList<>();

		// Both lists get one entry per path in the same order, so index i refers to the same file
		// in each.
		for (Pair<String, LineCoverageInfo> coverageInfoPair : coverageInfos) {
			LineCoverageInfo coverageInfo = coverageInfoPair.getSecond();
			String uniformPath = coverageInfoPair.getFirst();
			coveredLinesData.add(uniformPath, coverageInfo.getCoveredLines());
			// The coverable count is cast to double to fit the metrics value type.
			coverableLinesData.add(uniformPath, (double) coverageInfo.getCoverableLines());
		}

		// Coverable data goes first because storeData pairs its first list with
		// getCoverablePartitionName.
		storeData(coverableLinesData, coveredLinesData);
	}

	/** {@inheritDoc} */
	@Override
	protected String getCoverablePartitionName() {
		return COVERABLE_LINES_PARTITION;
	}

	/** {@inheritDoc} */
	@Override
	protected String getCoveredPartitionName() {
		return COVERED_LINES_PARTITION;
	}
}
