/*
 * Computes per-file branch coverage metrics for changed elements. process collects the uniform
 * paths whose content or line coverage changed, analyzes the coverable branches of each supported
 * element into a shared map, and only then hands over to the base class. updateCoverageMetrics
 * reads that map for each path, converts corrected line coverage into a covered-branch count, and
 * stores coverable and covered counts in two separate partitions.
 */
package com.melnevo.index.testcoverage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes the line coverage metrics.
 */
@ASolmeRioProcessor(description = "Synchronizes the line coverage metrics.")
public class BranchCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/**
	 * Partition for coverable branches metrics
	 */
	public static final String COVERABLE_BRANCHES_PARTITION = "test-coverable-branches";

	/**
	 * Partition for covered branches metrics
	 */
	public static final String COVERED_BRANCHES_PARTITION = "test-covered-branches";

	/**
	 * Map from uniformPaths to branch coverage. Created before the parallel execution of
	 * {@link #updateCoverageMetrics(List)} so that multiple threads access fully initialized data structure.
	 */
	private final Map<String, CoverableBranchAnalyzer.CoverableBranchInfo> branchCoverage = new HashMap<>();

	@Override
	public Void process() throws SolmeRioException {
		// Without any delta there is nothing to recompute, so the base process is skipped
		// entirely.
		List<String> deltaKeys = getDeltaKeys();
		if (deltaKeys.isEmpty()) {
			return null;
		}

		List<TokenElementInfo> tokenElementInfos = contentIndex.getValues(deltaKeys, false);
		CoverableBranchAnalyzer branchAnalyzer = new CoverableBranchAnalyzer(getProcessorInfo().getLogger());
		for (TokenElementInfo tokenElement : tokenElementInfos) {
			// Skipped elements get no map entry, which later makes calculateBranchCoverage store
			// zero coverable and zero covered branches for them.
			if (tokenElement == null || !ConditionalStatementSubtypes.supportsLanguage(tokenElement.getLanguage())) {
				continue;
			}
			CoverableBranchAnalyzer.CoverableBranchInfo branchInfo = branchAnalyzer.getBranchInfo(tokenElement);
			branchCoverage.put(tokenElement.getUniformPath(), branchInfo);
		}

		// The branch map must be complete before this call, because the per-path metric updates
		// read it.
		return super.process();
	}

	/* Returns the keys of all elements whose content has been added or changed, or whose line coverage data
	 * has been added, changed or deleted.
	 */
	private List<String> getDeltaKeys() {
		// Coverage index keys are partitioned, so splitKeys(...).getValues() yields plain uniform
		// paths that can be merged with the content keys.
		List<String> lineCoverageChangedKeys = PartitionedIndexBase.splitKeys(coverageDelta.getAddedOrChangedKeysAsStrings()).getValues();
		List<String> lineCoverageDeletedKeys = PartitionedIndexBase.splitKeys(coverageDelta.getDeletedKeysAsStrings()).getValues();
		// The set union removes duplicates, so a file whose content and coverage both changed is
		// processed once.
		return new ArrayList<>(CollectionUtils.unionSet(contentDelta.getAddedOrChangedKeysAsStrings(),
				lineCoverageChangedKeys,
				lineCoverageDeletedKeys));
	}

	/**
	 * Calculates and stores the branch coverage metrics for the given uniform paths, based on their corrected
	 * line coverage.
	 */
	@Override
	protected void updateCoverageMetrics(List<String> uniformPaths) throws StorageException {
		// The line coverage is read first, then one pair of counts is collected per path so both
		// partitions are written together in storeData.
		PairList<String, LineCoverageInfo> coverageInfos = loadCoverageInfosWithCorrection(uniformPaths);
		PairList<String, Double> coverableBranchesData = new PairList<>();
		PairList<String, Double> coveredBranchesData = new PairList<>();
		for (Pair<String, LineCoverageInfo> coverageInfoPair : coverageInfos) {
			String uniformPath = coverageInfoPair.getFirst();
			LineCoverageInfo coverageInfo = coverageInfoPair.getSecond();
			calculateBranchCoverage(uniformPath, coverageInfo, coverableBranchesData, coveredBranchesData);
		}
		storeData(coverableBranchesData, coveredBranchesData);
	}

	private void calculateBranchCoverage(String uniformPath, LineCoverageInfo lineCoverageInfo,
			PairList<String, Double> coverableBranchesData, PairList<String, Double> coveredBranchesData) {
		CoverableBranchAnalyzer.CoverableBranchInfo coverableBranchInfo = branchCoverage.get(uniformPath);
		// A path without analyzed branches gets 0 for both metrics rather than being left out.
		if (coverableBranchInfo == null) {
			coverableBranchesData.add(uniformPath, 0D);
			coveredBranchesData.add(uniformPath, 0D);
			return;
		}
		List<CodeBranch> coverableBranchInfos = coverableBranchInfo.getCodeBranches();
		LineCoverageToBranchCoverageConverter converter = new LineCoverageToBranchCoverageConverter(lineCoverageInfo,
				coverableBranchInfos, getLogger());

		// The covered count comes from matching the file's line coverage against its code
		// branches.
		int coveredBranchCount = converter.calculateNumberOfCoveredBranches();
		int coverableBranchCount = coverableBranchInfos.size();

		// adjust the coverable branch count to the required branch coverage criteria
		if (CoverableVolumeUtils.useCoverableVolumeFilterForCpp(uniformPath)) {
			coverableBranchCount = BMWBranchCoverageAdjuster.calculateAdjustedCoverableBranchCount(coverableBranchInfos,
					lineCoverageInfo, getLogger());
		}
		// Covered must never exceed coverable: for example 5 covered of 4 coverable is logged and
		// then stored as 5 of 5, so the ratio stays at most 1.
		if (coveredBranchCount > coverableBranchCount) {
			getLogger().error("Branch coverage error for " + uniformPath + ": coveredBranchCount = "
					+ coveredBranchCount + " coverableBranchCount = " + coverableBranchCount);

			coverableBranchCount = coveredBranchCount;
		}
		// Counts are stored as Double because the metric partitions hold Double values.
		coverableBranchesData.add(uniformPath, coverableBranchCount * 1.0);
		coveredBranchesData.add(uniformPath, coveredBranchCount * 1.0);
	}

	@Override
	protected String getCoverablePartitionName() {
		return COVERABLE_BRANCHES_PARTITION;
	}

	@Override
	protected String getCoveredPartitionName() {
		return COVERED_BRANCHES_PARTITION;
	}
}
