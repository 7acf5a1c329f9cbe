package com.melnevo.index.testgap;

import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.TextElementUtils;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.Region;

/**
 * When new coverage data has been imported, stores the timestamp for all executed methods.
 */
@ASolmeRioProcessor(description = "Updates the test-related indexes based on newly uploaded coverage info.")
public class TestInfoSynchronizer extends TestInfoProcessorBase {

	/** Index storing delta for method changes and test execution. */
	@ASolmeRioFieldParameter(parameter = "test-delta", attribute = "rw-index", description = "Index storing delta for method changes and test execution.")
	public TestCoverageDeltaIndex deltaIndex;

	/** Index storing all executed methods. */
	@ASolmeRioFieldParameter(parameter = "executed-methods", attribute = "rw-index", description = "Index storing all executed methods.")
	public ExecutedMethodIndex executedMethodIndex;

	/** The index that contains the file contents (used to determine the region for coverage). */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/**
	 * Index for all code coverage data.
	 */
	private LineCoverageIndex coverageIndex;

	/** The changes of the coverage index. */
	private KeyDelta coverageDelta;

	/** Input setter */
	@ASolmeRioParameter(name = "line-coverage", minOccurrences = 1, maxOccurrences = 1, description = "The index for storing coverage information.")
	public void setCoverageStoreAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The coverage index.") LineCoverageIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		coverageIndex = newIndex;
		coverageDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		List<String> changedFiles = coverageDelta.getAddedOrChangedKeysAsStrings();
		if (changedFiles.isEmpty()) {
			return null;
		}

		// Get the new coverage output
		Map<LineCoverageIndex.PartitionAndPath, LineCoverageInfo> coverageInfosByPartitionAndPath =
				coverageIndex.getCoverageInfosRaw(changedFiles);

		// Only coverage uploaded for this commit is processed
		for (Map.Entry<LineCoverageIndex.PartitionAndPath, LineCoverageInfo> entry : coverageInfosByPartitionAndPath.entrySet()) {
			// Coverage whose timestamp differs from the commit's timestamp belongs to another
			// upload and is ignored here.
			if (entry.getValue().getTimestamp() != commit.getTimestamp()) {
				continue;
			}

			// Files without method infos are skipped
			MethodInfoContainer container = getMethodInfoIndex().getValue(entry.getKey().getUniformPath());
			if (container != null) {
				processCoverageForFile(entry.getKey().getPartition(), entry.getKey().getUniformPath(), container, entry.getValue());
			}
		}

		return null;
	}

	/** Updates the indexes for all methods of the file that are covered by the given coverage. */
	private void processCoverageForFile(String partition, String uniformPath, MethodInfoContainer container, LineCoverageInfo coverageInfo) throws SolmeRioException {
		TokenElementInfo tokenElementInfo = contentIndex.getValue(uniformPath);
		// Coverage for a path with method infos but no content would fail here instead of silently
		// being skipped.
		CCSMAssert.isNotNull(tokenElementInfo, "The file for which coverage was uploaded does not exist.");
		TokenElementIndexDeltaScope.IndexTokenElement element = new TokenElementIndexDeltaScope.IndexTokenElement(tokenElementInfo);
		boolean coveredAtLeastOneMethod = false; // determines if at least one method is marked as executed

		for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
			OffsetBasedRegion region = entry.getKey();
			// Method regions are filtered character offsets, while the coverage refers to raw line
			// numbers, so the region is converted before the comparison.
			Region convertedRegion = TextElementUtils.convertFilteredOffsetRegionToRawLineRegion(element, region);
			LineBasedRegion lineBasedRegion = new LineBasedRegion(convertedRegion.getStart(), convertedRegion.getEnd());
			// This call changes the coverage info in place. It repeats for every method, even
			// though its arguments stay the same from one method to the next.
			CoverageMetricSynchronizerBase.correctLineCoverage(tokenElementInfo, coverageInfo, tokenElementInfo.getShallowEntities(), true);
			// The stream is rebuilt for every method because a stream can be consumed only once.
			Stream<Integer> coveredLines = Stream.concat(coverageInfo.getFullyCoveredLines().stream(), coverageInfo.getPartiallyCoveredLines().stream());
			// A method counts as executed as soon as one fully or partially covered line falls
			// inside its line region.
			boolean executed = coveredLines.anyMatch(lineBasedRegion::containsPosition);
			if (executed) {
				updateIndexes(partition, uniformPath, region, entry.getValue());
				coveredAtLeastOneMethod = true;
			}
		}

		if (coveredAtLeastOneMethod) {
			// Records the file in the delta index only once, after the loop, and only if some
			// method was hit.
			deltaIndex.addCoveredFile(commit, partition, uniformPath);
		}
	}

	/**
	 * Adds the given method to the executed methods and updates the timestamp in the new {@link TestInfoIndex} if it
	 * was not already set to the current commit's timestamp in a previous index.
	 *
	 * @throws StorageException if something goes wrong reading/writing from the indexes.
	 */
	private void updateIndexes(String partition, String uniformPath, OffsetBasedRegion region, MethodInfo methodInfo) throws StorageException {
		// The method is recorded as executed even when its timestamp is already current.
		executedMethodIndex.addExecutedMethod(new AssociatedMethodInfo(uniformPath, region, methodInfo));

		// Only write the timestamp if it is not already the one of the current commit
		boolean alreadySet = false;
		for (TestInfoIndex oldTestInfoIndex : getOldTestInfoIndexes()) {
			Long oldLastTestTimestamp = oldTestInfoIndex.getTimestamp(partition, uniformPath, region);
			// Compares boxed and primitive long values by unboxing. The write happens at most once,
			// and only if no parent index already holds the current timestamp.
			if (oldLastTestTimestamp != null && oldLastTestTimestamp == commit.getTimestamp()) {
				alreadySet = true;
				break;
			}
		}
		if (!alreadySet) {
			getNewTestInfoIndex().setTimestamp(partition, uniformPath, region, commit.getTimestamp());
		}
	}
}
