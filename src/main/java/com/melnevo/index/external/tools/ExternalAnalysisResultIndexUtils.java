/*
 * Copies one commit of the external analysis result index from an input store to an output store
 * and rebuilds its commit info from what was actually written. copyCommit reads the index as of
 * the commit's branch and timestamp, and fetches every element path with its result for the
 * commit's partition. It writes them through a recording store that stamps writes with the same
 * timestamp on top of the output's head. The recorded key changes, with the partition prefix
 * stripped, become the delta of the new commit info, which is stored last and returned. On the
 * way, every finding's analysis timestamp is replaced by a constant.
 */
package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResult;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.run.RecordingStore;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utils for the {@link ExternalAnalysisResultIndex}.
 */
public class ExternalAnalysisResultIndexUtils {

	/** The schema of the element result index. */
	@SuppressWarnings("deprecation")
	static final SchemaEntry EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA = new SchemaEntry(
			ExternalAnalysisResultIndex.class);

	/**
	 * Copy the given external commit from the input to the output store.
	 *
	 * @throws StorageException
	 */
	public static ExternalAnalysisCommitInfo copyCommit(ParentedCommitDescriptor commitDescriptor, IStore inputStore,
			IStore outputStore) throws StorageException {
		ExternalAnalysisResultIndex inputIndex = createInputIndex(commitDescriptor, inputStore);
		ExternalAnalysisCommitInfo commit = inputIndex.getCommitInfo();
		// The stored commit info must describe exactly the commit used for the historized read;
		// otherwise copying stops here before anything is written.
		CCSMAssert.isTrue(commit.getCommit().equals(commitDescriptor),
				"Expected stored commit info to have exact same commit as the one used for access!");

		String partition = commit.getPartition();
		List<String> allPaths = inputIndex.getAllElementPaths(partition);
		// storeElementResults pairs results with paths by index, so this list must hold one result
		// per path in the same order.
		List<ExternalAnalysisResult> elementResults = inputIndex.getAnalysisResults(partition, allPaths);

		RecordingStore recordingStore = createRecordingOutputStore(commitDescriptor, outputStore);
		ExternalAnalysisResultIndex resultIndex = new ExternalAnalysisResultIndex(recordingStore);

		// Results are written before writeCommit, because the delta is taken from what the
		// recording store has seen up to that point.
		storeElementResults(partition, allPaths, elementResults, resultIndex);
		ExternalAnalysisCommitInfo outputCommit = writeCommit(commit, recordingStore, resultIndex);

		return outputCommit;
	}

	private static ExternalAnalysisResultIndex createInputIndex(CommitDescriptor commitDescriptor, IStore inputStore)
			throws StorageException {
		IStore historizedInputStore = HistoryAccessOption
				.readTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp())
				.createStore(inputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);

		return new ExternalAnalysisResultIndex(historizedInputStore);
	}

	@SuppressWarnings("deprecation")
	private static RecordingStore createRecordingOutputStore(ParentedCommitDescriptor commitDescriptor,
			IStore outputStore) throws StorageException {
		// Reads see the output's current head, while writes are stamped with the copied commit's
		// branch and timestamp.
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readHeadWriteTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		// Only the first parent is passed on; for a commit without parents no explicit parent is
		// set.
		if (!commitDescriptor.getParentCommits().isEmpty()) {
			CommitDescriptor parentCommit = commitDescriptor.getParentCommits().get(0);
			historyAccessOption.setExplicitParentCommit(parentCommit.getBranchName(), parentCommit.getTimestamp());
		}
		IStore historizedOutputStore = historyAccessOption.createStore(outputStore,
				EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);

		return new RecordingStore(historizedOutputStore, null);
	}

	private static void storeElementResults(String partition, List<String> allPaths,
			List<ExternalAnalysisResult> elementResults, ExternalAnalysisResultIndex resultIndex)
			throws StorageException {
		// removes the element results that are not present in the list of paths
		Set<String> pathsToRemove = new HashSet<>(resultIndex.getAllElementPaths(partition));
		// Example: the output head has paths a, b and c and the input commit has a and c; only b
		// stays in the set and is deleted.
		pathsToRemove.removeAll(allPaths);
		resultIndex.removeElementResults(partition, new ArrayList<String>(pathsToRemove));

		// add/overwrite existing findings with the new ones
		PairList<String, ExternalAnalysisResult> pathToResultValues = new PairList<>();
		for (int i = 0; i < allPaths.size(); i++) {
			ExternalAnalysisResult elementResult = elementResults.get(i);
			// Each result is copied before its findings are changed, and the path and result at
			// the same index form one pair.
			ExternalAnalysisResult newResult = new ExternalAnalysisResult(elementResult);
			removeAnalysisTimestamp(newResult);
			pathToResultValues.add(allPaths.get(i), newResult);
		}
		resultIndex.setAnalysisResults(partition, pathToResultValues);
	}

	private static ExternalAnalysisCommitInfo writeCommit(ExternalAnalysisCommitInfo commit,
			RecordingStore recordingStore, ExternalAnalysisResultIndex resultIndex) throws StorageException {
		// The delta covers the keys written by storeElementResults; stripping the partition prefix
		// leaves keys relative to the partition.
		KeyDelta delta = IntegrateImportedAnalysisResultsTrigger.stripPartitionPrefix(recordingStore.obtainDelta(),
				commit.getPartition());
		ExternalAnalysisCommitInfo outputCommit = new ExternalAnalysisCommitInfo(commit, delta);
		resultIndex.setCommitInfo(outputCommit);
		return outputCommit;
	}

	private static void removeAnalysisTimestamp(ExternalAnalysisResult externalAnalysisResult) {
		for (IndexFinding finding : externalAnalysisResult.getFindings()) {
			// Every finding gets the same constant analysis timestamp of 1, so findings from
			// different uploads do not differ by analysis time alone.
			finding.setAnalysisTimestamp(1);
		}
	}
}
