package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A tracking algorithm that attempts to map findings by examining the content
 * of the finding's corresponding file in the old and the new revision.
 */
@ASolmeRioProcessor(description = "A findings tracking algorithm based on the content of the tracked elements.")
public class ContentBasedTrackingAlgorithm extends TrackingAlgorithmBase {

	/** Internal mapping from old tracking elements to their keys. */
	private final Map<String, TrackedElement> oldElements = new HashMap<>();

	/** Internal mapping from new tracking elements to their key. */
	private final Map<String, TrackedElement> newElements = new HashMap<>();

	/** The current index. */
	private TokenElementIndex newContentIndex;

	/** The old index. */
	private TokenElementIndex oldContentIndex;

	/** List of indices of the parent revisions (used in {@link #performMergeTracking}). */
	private List<TokenElementIndex> oldContentIndexes;

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** Element history index. */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "r-index", description = "The history index.")
	public ElementHistoryIndex historyIndex;

	/** List of factories creating matching strategies. */
	private List<ITrackingStrategyFactory> matchingStrategyFactories;

	/** Sets the current content index and the content indexes of the parent revisions. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content information.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The raw store.") TokenElementIndex newContentIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The parent revisions of the store.") TokenElementIndex[] oldContentIndexes) {
		this.newContentIndex = newContentIndex;
		// The first parent is the default old index for performTracking. All parents stay
		// available so performMergeTracking can select one by branch index.
		this.oldContentIndexes = Arrays.asList(oldContentIndexes);
		if (this.oldContentIndexes.isEmpty()) {
			// No parent given, so the current index serves as old index
			this.oldContentIndex = newContentIndex;
		} else {
			// The first parent is used as old index
			this.oldContentIndex = this.oldContentIndexes.get(0);
		}
	}

	/** The active finding tracking strategies. */
	private final List<TrackedFindingContextMatchingStrategyBase> matchingStrategies = new ArrayList<>();

	/** Constructor. */
	public ContentBasedTrackingAlgorithm() {
		// Strategies run in this order, and each one only sees findings left unmatched by the
		// earlier ones. Approximate matching is last because it is the loosest.
		this(DiffBasedMatchingStrategy::new, ExactMatchingStrategy::new, ExternalFindingsMatchingStrategy::new,
				ApproximateMatchingStrategy::new);
	}

	/** Constructor */
	@SafeVarargs
	private ContentBasedTrackingAlgorithm(ITrackingStrategyFactory... matchingStrategyFactories) {
		this.matchingStrategyFactories = Arrays.asList(matchingStrategyFactories);
	}

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioProcessorInfo processorInfo) {
		super.init(processorInfo);
		// Strategies are created in init and not in the constructor because they need the logger.
		// They share the oldElements and newElements maps by reference, so later loads are visible
		// to them.
		matchingStrategyFactories.forEach(
				creator -> matchingStrategies.add(creator.create(oldElements, newElements, getLogger())));
	}

	/** {@inheritDoc} */
	@Override
	public PairList<TrackedFinding, TrackedFinding> performTracking(Collection<TrackedFinding> oldFindings,
			Collection<TrackedFinding> newFindings, long newTimestamp) throws SolmeRioException {
		return performTracking(oldFindings, newFindings, newTimestamp, false);
	}

	/**
	 * Performs the actual tracking using the given collection of tracking strategies.
	 *
	 * @param continueOnMissingFileContent If set to true, the algorithm will not abort if it is unable to load the old
	 *                                     file content for one of the files.
	 */
	private PairList<TrackedFinding, TrackedFinding> performTracking(Collection<TrackedFinding> oldFindings,
			Collection<TrackedFinding> newFindings, long newTimestamp, boolean continueOnMissingFileContent)
			throws SolmeRioException {
		// Returning early skips loading content and the history lookup. An empty result means
		// nothing was matched.
		if (newFindings.isEmpty() || oldFindings.isEmpty()) {
			// nothing to do, if either is empty
			return new PairList<>();
		}

		// load the old and new content
		loadElements(oldFindings, oldContentIndex, oldElements, continueOnMissingFileContent);
		// Entries are added to the shared maps and never cleared, so elements from earlier calls
		// on the same instance stay present.
		loadElements(newFindings, newContentIndex, newElements, continueOnMissingFileContent);

		mapElements();
		return super.performTracking(oldFindings, newFindings, newTimestamp);
	}

	/** Loads the elements from the content index into the map. */
	private static void loadElements(Collection<TrackedFinding> findings, TokenElementIndex contentIndex,
			Map<String, TrackedElement> elementsMap, boolean continueOnMissingFileContent) throws StorageException {
		List<String> unifiedPaths = findings.stream()
				.map(finding -> finding.getLocation().getUniformPath())
				.distinct()
				.collect(Collectors.toList());

		List<TokenElementInfo> elementInfos = contentIndex.getValues(unifiedPaths);

		// getValues is expected to return results in the same order as unifiedPaths, with null for
		// paths it cannot find. The index i relies on that alignment for the error message.
		for (int i = 0; i < elementInfos.size(); i++) {
			TokenElementInfo elementInfo = elementInfos.get(i);
			if (elementInfo == null) {
				if (continueOnMissingFileContent) {
					continue;
				}
				// The message talks of old content, but the same path is also taken when new
				// content is missing.
				throw new StorageException("No old content found for " + unifiedPaths.get(i)
						+ " but still had findings in partition " + determinePartition(findings, unifiedPaths.get(i))
						+ "! Most likely this is a block configuration error (missing delete).");
			}

			String uniformPath = elementInfo.getUniformPath();
			elementsMap.put(uniformPath,
					new TrackedElement(uniformPath, TrackedUnitUtils.splitElementIntoUnits(elementInfo)));
		}
	}

	/** Returns the index partition for the finding. */
	private static String determinePartition(Collection<TrackedFinding> findings, String uniformPath) {
		for (TrackedFinding finding : findings) {
			if (uniformPath.equals(finding.getLocation().getUniformPath())) {
				return finding.getFindingIndexPartition();
			}
		}
		return "unknown";
	}

	/** Performs mapping using own and parent elements. */
	private void mapElements() throws StorageException {
		mapElements(oldElements, newElements);
	}

	/**
	 * Uses element history index to find the best fitting old resource for the
	 * given new unit.
	 */
	private void mapElements(Map<String, TrackedElement> oldElements, Map<String, TrackedElement> newElements)
			throws StorageException {
		List<String> newUniformPaths = new ArrayList<>(newElements.keySet());
		// History entries are read positionally, in parallel with newUniformPaths.
		List<ElementHistoryEntry> historyEntries = historyIndex.getValues(newUniformPaths, true);
		for (int i = 0; i < newUniformPaths.size(); i++) {
			String uniformPath = newUniformPaths.get(i);
			ElementHistoryEntry historyEntry = historyEntries.get(i);

			// default matching path -- same uniform path
			String oldUniformPath = uniformPath;

			// The change type only matters when the history entry belongs to this exact commit.
			// Otherwise the file was not touched here and keeps its path.
			if (historyEntry.getTimestamp() == commit.getTimestamp()) {
				switch (historyEntry.getChangeType()) {
				case EDIT:
					break;
				// On a rename or copy, the old element is looked up under the origin path.
				case ORIGIN_CHANGE:
					oldUniformPath = historyEntry.getOriginPath();
					break;
				case ADD:
					// A file added in this commit has no old peer, so it is left unpaired.
					continue;
				default:
					CCSMAssert.fail("Delete or unknown change type encountered!");
				}
			}
			TrackedElement oldElement = oldElements.get(oldUniformPath);
			// An old element is paired with at most one new element. The first new path reached in
			// the map's iteration order wins, and later claimants stay unpaired.
			if (oldElement != null && oldElement.getPeerElement() == null) {
				newElements.get(uniformPath).setPeerElement(oldElement);
			}
		}
	}

	/** Tracking is performed based on the uniform paths. */
	@Override
	protected void performClusteredTrackingForElementLocation(List<TrackedFinding> oldCluster,
			List<TrackedFinding> newCluster, long newTimestamp, PairList<TrackedFinding, TrackedFinding> trackingResult) {

		Map<String, TrackedFinding> oldMap = new HashMap<>();
		for (TrackedFinding finding : oldCluster) {
			oldMap.put(getElementLocationMappingKey(finding.getLocation().getUniformPath(), finding), finding);
		}

		for (TrackedFinding newFinding : newCluster) {
			TrackedElement newElement = newElements.get(newFinding.getLocation().getUniformPath());
			// Findings in files without a peer are never matched by element location.
			if (newElement == null || newElement.getPeerElement() == null) {
				continue;
			}

			// Matching keys are built from the peer's path, so findings follow renames. Using
			// remove means each old finding is matched at most once. Old findings sharing a key
			// overwrite each other in oldMap, so only the last one can match.
			TrackedFinding oldFinding = oldMap
					.remove(getElementLocationMappingKey(newElement.getPeerElement().getUniformPath(), newFinding));

			if (oldFinding != null) {
				trackingResult.add(oldFinding, newFinding);
			}
		}
	}

	/** Tracking is based purely on the qualified name and the message. */
	@Override
	protected void performClusteredTrackingForQualifiedNameLocation(List<TrackedFinding> oldCluster,
			List<TrackedFinding> newCluster, long newTimestamp, PairList<TrackedFinding, TrackedFinding> trackingResult) {

		Map<String, TrackedFinding> oldMap = new HashMap<>();
		for (TrackedFinding finding : oldCluster) {
			oldMap.put(getQualifiedNameLocationMappingKey(finding), finding);
		}

		for (TrackedFinding newFinding : newCluster) {
			TrackedFinding oldFinding = oldMap.remove(getQualifiedNameLocationMappingKey(newFinding));

			if (oldFinding != null) {
				trackingResult.add(oldFinding, newFinding);
			}
		}
	}

	/** Returns mapping key for elements. */
	private static String getElementLocationMappingKey(String oldUniformPath, TrackedFinding finding) {
		return oldUniformPath + getNormalizedMessageSuffix(finding);
	}

	/** Returns normalized message suffix used for matching. */
	private static String getNormalizedMessageSuffix(TrackedFinding finding) {
		return "::" + FindingDeltaUtils.getNormalizedFindingMessage(finding);
	}

	/** Returns mapping key for qualified names. */
	private static String getQualifiedNameLocationMappingKey(TrackedFinding finding) {
		// Fails the assertion if a finding in this cluster does not have a qualified-name
		// location.
		return CCSMAssert.checkedCast(finding.getLocation(),
				QualifiedNameLocation.class).getLocation() + getNormalizedMessageSuffix(finding);
	}

	/**
	 * Builds a mapping using the configured matching strategies. Each strategy
	 * builds upon the previous failed attempts.
	 */
	@Override
	protected void performClusteredTrackingForTextRegionLocation(List<TrackedFinding> oldCluster,
			List<TrackedFinding> newCluster, long newTimestamp, PairList<TrackedFinding, TrackedFinding> trackingResult) {
		Set<TrackedFindingWithContext> oldFindingContext = augmentWithContext(oldCluster, oldElements);
		Set<TrackedFindingWithContext> newFindingContext = augmentWithContext(newCluster, newElements);

		for (TrackedFindingContextMatchingStrategyBase matchingStrategy : matchingStrategies) {
			// Checked before each strategy because strategies are expected to remove matched
			// findings from these sets, and once either side is empty the remaining strategies are
			// skipped.
			if (!oldFindingContext.isEmpty() && !newFindingContext.isEmpty()) {
				getProcessorInfo().getProfilingMonitor().startProfiling(matchingStrategy.getClass().getSimpleName());
				matchingStrategy.performMatching(oldFindingContext, newFindingContext, trackingResult);
				getProcessorInfo().getProfilingMonitor().stopProfiling(matchingStrategy.getClass().getSimpleName());
			}
		}
	}

	/** Augments the tracked findings associated with the element. */
	private static Set<TrackedFindingWithContext> augmentWithContext(List<TrackedFinding> findings,
			Map<String, TrackedElement> elementsMap) {
		// Identity-based, so findings that are equal but distinct objects are still kept as
		// separate entries.
		Set<TrackedFindingWithContext> result = new IdentityHashSet<>();
		for (TrackedFinding finding : findings) {
			TrackedElement element = elementsMap.get(finding.getLocation().getUniformPath());
			// Findings whose element was not loaded or has no units are excluded from
			// content-based matching.
			if (element != null && !element.getUnits().isEmpty()) {
				result.add(new TrackedFindingWithContext(finding, element));
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public PairList<TrackedFinding, TrackedFinding> performMergeTracking(Collection<TrackedFinding> oldFindings,
			Collection<TrackedFinding> newFindings, long newTimestamp, int branchIndex) throws SolmeRioException {
		// branchIndex must be a valid index into the parent index list. This check also rejects a
		// branch index when no parents were given.
		CCSMAssert.isTrue(oldContentIndexes.size() > branchIndex, "Received invalid branch index");

		// A separate instance is used so that its element maps and old index do not disturb this
		// one. Approximate matching is left out of merge tracking.
		ContentBasedTrackingAlgorithm contentBasedTrackingAlgorithm = new ContentBasedTrackingAlgorithm(
				DiffBasedMatchingStrategy::new, ExactMatchingStrategy::new, ExternalFindingsMatchingStrategy::new);
		contentBasedTrackingAlgorithm.init(getProcessorInfo());
		contentBasedTrackingAlgorithm.commit = commit;
		contentBasedTrackingAlgorithm.oldContentIndex = oldContentIndexes.get(branchIndex);
		contentBasedTrackingAlgorithm.newContentIndex = newContentIndex;
		contentBasedTrackingAlgorithm.historyIndex = historyIndex;

		// Merge tracking tolerates files missing in the chosen parent instead of throwing.
		return contentBasedTrackingAlgorithm.performTracking(oldFindings, newFindings, newTimestamp, true);
	}

	/** Factory interface for creating matching strategies */
	@FunctionalInterface
	private interface ITrackingStrategyFactory {

		TrackedFindingContextMatchingStrategyBase create(Map<String, TrackedElement> oldElements,
				Map<String, TrackedElement> newElements, ILogger logger);
	}
}
