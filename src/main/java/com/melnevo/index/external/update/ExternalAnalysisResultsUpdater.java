/*
 * For each external analysis partition, shifts stored findings and line coverage of files in the
 * delta's added-or-changed list from their positions in the previous file text to the current
 * text. It also drops findings hidden by the new content's filter deletions and removes results of
 * deleted files. setContentIndex must supply the new index, the previous index and the delta
 * before process runs. process reads the file lists once and shares them across partitions.
 * updateFindingsAndCoverage gathers per-file results in two PairLists and hands them to
 * persistResults, which makes one batched write per index.
 */
package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Moves external findings and coverage to the current file place. Relies on a pre-generated 'content-delta' input to make sure deletions work.
 */
@ASolmeRioProcessor(description = "Updates external analysis results based on code changes.")
public class ExternalAnalysisResultsUpdater extends SolmeRioProcessorBase {

	/**
	 * All three are filled only by setContentIndex and are dereferenced by process, so the
	 * required "content" parameter must be wired before it runs.
	 */
	private KeyDelta contentDelta;
	private TokenElementIndex newContentIndex;
	private TokenElementIndex oldContentIndex;

	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIndex;

	@ASolmeRioFieldParameter(parameter = "line-coverage", attribute = "rw-index", description = "The index to synchronize the coverage infos to.")
	public LineCoverageIndex coverageIndex;

	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to synchronize the findings to.")
	public FindingsSchemaIndex findingsSchemaIndex;

	@ASolmeRioFieldParameter(parameter = "external-analysis-partitions", attribute = "r-index", description = "The index containing external analysis partitions.")
	public ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	/** Set the content (both index and delta). */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta providing the content information of this scope.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") TokenElementIndex newContentIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous view of the index.") TokenElementIndex oldContentIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.newContentIndex = newContentIndex;
		this.oldContentIndex = oldContentIndex;
		this.contentDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// With no partitions, neither content index is read and nothing is written.
		List<String> partitions = externalAnalysisPartitionIndex.getPartitions();
		if (partitions.isEmpty()) {
			return null;
		}

		// The three lists are used as parallel lists: entry i of oldContents and newContents is
		// read as belonging to files.get(i).
		List<String> files = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> oldContents = oldContentIndex.getValues(files);
		List<TokenElementInfo> newContents = newContentIndex.getValues(files);

		for (String partition : partitions) {
			updateFindingsAndCoverage(partition, files, oldContents, newContents);
		}

		return null;
	}

	private void updateFindingsAndCoverage(String resultsPartition, List<String> files,
			List<TokenElementInfo> oldContents, List<TokenElementInfo> newContents)
			throws StorageException, AssertionError {
		// Findings use the partition name with an "external:" prefix while coverage uses the raw
		// name, so partition "x" reads findings from "external:x". persistResults builds the same
		// prefix, so both places must change together.
		String findingsPartition = "external:" + resultsPartition;

		List<ArrayList<IndexFinding>> existingFindings = findingsIndex.getFindings(findingsPartition, files);
		List<LineCoverageInfo> existingCoverageInfos = coverageIndex.getCoverageInfos(resultsPartition, files);

		var allUpdatedFindings = new PairList<String, ArrayList<IndexFinding>>();
		var allUpdatedCoverageInfos = new PairList<String, LineCoverageInfo>();
		for (int i = 0; i < files.size(); i++) {
			TokenElementInfo oldContent = oldContents.get(i);
			// With no previous text there is nothing to map locations from, so this file's stored
			// results are left as they are.
			if (oldContent == null) {
				// modified file not in old index
				continue;
			}
			ArrayList<IndexFinding> oldFindings = existingFindings.get(i);
			LineCoverageInfo oldCoverage = existingCoverageInfos.get(i);
			// A file with neither findings nor coverage in this partition adds nothing to either
			// batch.
			if (oldFindings == null && oldCoverage == null) {
				continue;
			}

			TokenElementInfo newElementInfo = newContents.get(i);
			String uniformPath = files.get(i);
			// A key from the added-or-changed list must exist in the new index. A null here fails
			// the assertion before this partition's batches are persisted.
			CCSMAssert.isNotNull(newElementInfo, "File from delta is missing: " + uniformPath);

			updateFindingsAndCoverageForElement(resultsPartition, uniformPath, oldContent, oldFindings,
					oldCoverage, newElementInfo, allUpdatedFindings, allUpdatedCoverageInfos);
		}

		// Writing once after the loop means a failure in the loop leaves this partition's indexes
		// untouched.
		persistResults(resultsPartition, allUpdatedFindings, allUpdatedCoverageInfos);
	}

	private void updateFindingsAndCoverageForElement(String partition, String uniformPath,
			TokenElementInfo oldContent, ArrayList<IndexFinding> oldFindings, LineCoverageInfo oldCoverage,
			TokenElementInfo newElementInfo,
			PairList<String, ArrayList<IndexFinding>> allUpdatedFindings,
			PairList<String, LineCoverageInfo> allUpdatedCoverageInfos) {
		// One adjuster is shared by findings and coverage, so both are mapped with the same
		// old-to-new text alignment.
		LocationAdjuster locationAdjuster = new LocationAdjuster(oldContent.getText(), newElementInfo.getText());

		// An empty list is skipped and queues nothing for the file.
		if (oldFindings != null && !oldFindings.isEmpty()) {
			ArrayList<IndexFinding> adjustedFindings = locationAdjuster.adjustFindingLocations(oldFindings,
					getLogger());
			// Filtering runs after adjustment because the deletions refer to the new text. For a
			// text of length 500, a single compacted deletion starting at 0 and ending at 500 or
			// more removes every finding of the file.
			ArrayList<IndexFinding> filteredFindings = FindingsDeletionFilterUtils.filterFindings(
					adjustedFindings,
					newElementInfo.getFilterDeletions(),
					newElementInfo.getText().length());
			// The filtered list is queued even when empty, so findings that fell inside deleted
			// regions are not carried over.
			allUpdatedFindings.add(uniformPath, filteredFindings);
		}

		if (oldCoverage != null) {
			// If adjusting fails, the error is logged and nothing is queued for this file, while
			// the remaining files still go on. The log shows the timestamp both raw and as a Date.
			try {
				allUpdatedCoverageInfos.add(uniformPath,
						LineCoverageUtils.adjustCoverageInfo(oldCoverage, locationAdjuster));
			} catch (SolmeRioException e) {
				getLogger().error("Error updating coverage in partition " + partition + " with timestamp "
						+ oldCoverage.getTimestamp() + " (" + new Date(oldCoverage.getTimestamp()) + ") for "
						+ uniformPath + ": " + e.getMessage(), e);
			}
		}
	}

	private void persistResults(String resultsPartition,
			PairList<String, ArrayList<IndexFinding>> allUpdatedFindings,
			PairList<String, LineCoverageInfo> allUpdatedCoverageInfos) throws StorageException {
		String findingsPartition = "external:" + resultsPartition;
		// Empty batches are skipped. The findings write also needs the schema from
		// findingsSchemaIndex.
		if (!allUpdatedFindings.isEmpty()) {
			findingsIndex.setFindings(findingsPartition, allUpdatedFindings,
					findingsSchemaIndex.getFindingsSchema());
		}
		if (!allUpdatedCoverageInfos.isEmpty()) {
			coverageIndex.setCoverageInfos(resultsPartition, allUpdatedCoverageInfos);
		}

		// Removals run for every partition on each call, using the same deleted-key list for both
		// indexes.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			findingsIndex.removeFindings(findingsPartition, contentDelta.getDeletedKeysAsStrings());
			coverageIndex.removeCoverageInfos(resultsPartition, contentDelta.getDeletedKeysAsStrings());
		}
	}
}
