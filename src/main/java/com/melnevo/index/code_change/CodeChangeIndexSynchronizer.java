package com.melnevo.index.code_change;

import com.melnevo.index.code_change.refactoring_detection.RefactoringDetector;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.engine.sourcecode.resource.TokenElementUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;

/**
 * Updates the {@link CodeChangeIndex} and {@link MethodInfoIndex} based on changes in the content index.
 */
@ASolmeRioProcessor(
		description = "Updates the code change index based on changes in the content index. Matches all {@link ChangeRegion}s from the previous version to the change regions of the current version, indicated by {@link #commit}. Change regions are top level methods in most cases." +
				"The {@link ChangeRegion}'s lastChanged attribute is also set, by testing the region for essential changes. Additionally the {@link MethodInfoIndex} is updated accordingly.")
public class CodeChangeIndexSynchronizer extends CodeChangeIndexSynchronizerBase {

	/** Index used to temporarily store the renameDetector and unmatched regions. */
	@ASolmeRioFieldParameter(parameter = "temporary-synchronizer-data", attribute = "rw-index", description = "Index used to temporarily store the renameDetector and unmatched regions.")
	public TemporaryCodeChangeSynchronizerDataIndex temporaryDataIndex;

	/** Index used to temporarily store chunks for clone detection in regions. */
	@ASolmeRioFieldParameter(parameter = "match-region-clones", attribute = "rw-index", description = "Index used to temporarily store chunks for clone detection in regions.")
	public MatchRegionCloneIndex matchRegionCloneIndex;

	/** Index used to lookup rename information. */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "r-index", description = "Index used to lookup rename information.")
	public ElementHistoryIndex historyIndex;

	/**
	 * Map of all regions that were detected on new files. Path -> Regions.
	 */
	ListMap<String, MatchRegion> allNewRegionsByPath = new ListMap<>();

	/** The uniform paths of all added or changed files and of all new files that contain matched regions. */
	Set<String> pathsOfMatchedNewRegions = new HashSet<>();

	@Override
	protected void process(UnmodifiableCollection<IndexContainer> indexContainers) throws SolmeRioException {
		// The temporary indexes survive across runs; they are kept only when they were created for
		// this exact commit timestamp, so a repeated or resumed run for the same commit reuses its
		// stored unmatched regions and refactoring detector instead of starting from an empty
		// state.
		clearTemporaryIndexesIfNeeded();
		PairList<IndexContainer, MethodRegionMatching> parentsWithMethodMatchings = matchOldCodeRegionsToNewOnes(
				indexContainers);
		ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches = matchNewRegionsToAllParents(
				parentsWithMethodMatchings);
		persistResults(parentsWithMethodMatchings, methodsWithAllMatches);
	}

	/**
	 * Matches new regions with all parents, to merge {@link MethodInfo}s.
	 */
	private ListMap<MatchRegion, MatchedRegionWrapper> matchNewRegionsToAllParents(
			PairList<IndexContainer, MethodRegionMatching> indexesWithMethodMatchings) throws StorageException {
		ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches = new ListMap<>();
		// Starts from all added or changed paths so that their change regions are rewritten even
		// when none of their regions matched; paths of matched new regions from earlier stored
		// state are added below.
		pathsOfMatchedNewRegions = new HashSet<>(getContentDelta().getAddedOrChangedKeysAsStrings());
		for (Pair<IndexContainer, MethodRegionMatching> indexContainerWithMatching : indexesWithMethodMatchings) {
			for (MatchRegion newRegion : indexContainerWithMatching.getSecond().newRegions) {
				IndexContainer indexesOfParent = indexContainerWithMatching.getFirst();
				MatchRegion matchedOldRegion = newRegion.getMatch();
				MethodInfo oldMethodInfo = null;
				if (matchedOldRegion != null) {
					pathsOfMatchedNewRegions.add(newRegion.getUniformPath());
					oldMethodInfo = indexesOfParent.getMethodInfoIndex()
							.getMethodInfo(matchedOldRegion.getUniformPath(), matchedOldRegion);
				}
				// Every new region is recorded once, matched or not, because the change regions of a
				// path are rebuilt from all its new regions.
				if (methodsWithAllMatches.getCollection(newRegion) == null) {
					allNewRegionsByPath.add(newRegion.getUniformPath(), newRegion);
				}
				boolean wasRefactored = MethodInfoForRegionCreator
						.regionWasOnlyRefactored(newRegion, commit);
				// A region gets one wrapper per parent, so for a merge commit the list holds one
				// entry per parent and the method infos of all parents are merged later.
				methodsWithAllMatches.add(newRegion,
						new MatchedRegionWrapper(matchedOldRegion, oldMethodInfo, wasRefactored));
			}
		}
		return methodsWithAllMatches;
	}

	/**
	 * Clears the {@link #temporaryDataIndex} and the {@link #matchRegionCloneIndex} if they do not contain our current
	 * commit. Also sets the commit on both indexes.
	 */
	private void clearTemporaryIndexesIfNeeded() throws StorageException {
		Long creationTimestamp = temporaryDataIndex.getCurrentTimestamp(commit);
		// A null timestamp means nothing was stored for this branch yet; both indexes are cleared
		// together so clone chunks and unmatched regions always belong to the same commit.
		if (creationTimestamp == null || !creationTimestamp.equals(commit.getTimestamp())) {
			temporaryDataIndex.clear(commit.getBranchName());
			matchRegionCloneIndex.clear(commit.getBranchName());
		}

		// Set after clearing so that every later read and write of both indexes is tagged with the
		// current commit, whether or not they were cleared.
		temporaryDataIndex.setCurrentCommit(commit);
		matchRegionCloneIndex.setCurrentCommit(commit);
	}

	/**
	 * Matches the code of each parent commit to the code of the current revision, indicated by {@link #commit}, and
	 * returns every parent together with its matching.
	 */
	private PairList<IndexContainer, MethodRegionMatching> matchOldCodeRegionsToNewOnes(
			UnmodifiableCollection<IndexContainer> indexesOfParentCommits) throws StorageException {
		PairList<IndexContainer, MethodRegionMatching> parentsWithMethodMatchings = new PairList<>();
		for (IndexContainer indexContainer : indexesOfParentCommits) {
			// Each parent branch keeps its own unmatched regions, so a merge commit with two
			// parents is matched independently against each parent.
			MethodRegionMatching methodMatching = temporaryDataIndex.getUnmatchedRegions(commit.getBranchName(),
					indexContainer.getCommit().getBranchName());
			updateMethodMatching(methodMatching, indexContainer.getContentIndex(),
					indexContainer.getCodeChangeIndex());
			// Order matters: regions must be collected from the delta before matching, and
			// refactoring detection relies on the matches set here.
			matchRegions(methodMatching, indexContainer);
			detectRefactorings(indexContainer, methodMatching);
			parentsWithMethodMatchings.add(indexContainer, methodMatching);
		}
		return parentsWithMethodMatchings;
	}

	/**
	 * Updates the regions stored in {@code methodMatching} by adding changed and deleted regions.
	 */
	private void updateMethodMatching(MethodRegionMatching methodMatching, TokenElementIndex oldContentIndex,
			CodeChangeIndex oldCodeChangeIndex) throws StorageException {
		updateMatchedRegionsFromChangedKeys(methodMatching, oldCodeChangeIndex, oldContentIndex);

		List<String> deletedKeys = getContentDelta().getDeletedKeysAsStrings();
		// Without deleted keys there is nothing to add to the old side, and the index lookups are
		// skipped.
		if (deletedKeys.isEmpty()) {
			return;
		}
		List<TokenElementInfo> elements = oldContentIndex.getValues(deletedKeys);
		List<ChangeRegions> changeRegions = oldCodeChangeIndex.getValues(deletedKeys);

		// The value lists are positional: index i of both lists belongs to deletedKeys[i]; a null
		// element means the parent had no content for that key and is skipped.
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i) != null) {
				insertMatchRegions(elements.get(i), methodMatching.oldRegions, changeRegions.get(i), null);
			}
		}
	}

	/**
	 * Inserts all matchRegions of new or changed files in the {@code methodRegionMatching} lists.
	 * This ensures that every changed file contains match regions in their old and new version.
	 */
	private void updateMatchedRegionsFromChangedKeys(MethodRegionMatching methodRegionMatching,
			CodeChangeIndex codeChangeIndex, TokenElementIndex contentIndex) throws StorageException {
		List<String> changedKeys = getContentDelta().getAddedOrChangedKeysAsStrings();
		if (changedKeys.isEmpty()) {
			return;
		}

		// The second argument is true here and for the history lookup below, so both lists line up
		// with changedKeys; the history entry supplies the origin path, letting a renamed file be
		// matched against its old path.
		List<TokenElementInfo> changedElementContents = getContentInfoIndex().getValues(changedKeys, true);
		List<ElementHistoryEntry> changedHistoryEntries = historyIndex.getValues(changedKeys, true);

		for (int i = 0; i < changedElementContents.size(); i++) {
			TokenElementInfo changedElement = changedElementContents.get(i);
			// New regions get no existing change regions, so they keep the current commit
			// timestamp as their last change until matching adjusts it.
			insertMatchRegions(changedElement, methodRegionMatching.newRegions, null,
					changedHistoryEntries.get(i).getOriginPath());
		}

		// Find changeRegions of old files
		List<TokenElementInfo> oldElements = contentIndex.getValues(changedKeys);
		List<ChangeRegions> changeRegions = codeChangeIndex.getValues(changedKeys);

		for (int i = 0; i < oldElements.size(); i++) {
			// Added files have no old content in the parent and yield null here.
			if (oldElements.get(i) != null) {
				insertMatchRegions(oldElements.get(i), methodRegionMatching.oldRegions, changeRegions.get(i), null);
			}
		}
	}

	/**
	 * Assumes {@code originPath} refers to a file in {@link #historyIndex}
	 */
	private void insertMatchRegions(TokenElementInfo element, List<MatchRegion> targetList,
			ChangeRegions changeRegions, String originPath) {
		if (element.isFilteredCompletely()) {
			return;
		}
		// Languages without a shallow parser are treated as one region covering the whole file.
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			targetList.add(fixTimestamp(new MatchRegion(commit.getTimestamp(), element, originPath), changeRegions));
			return;
		}

		ShallowEntityTraversalUtils.traverseWithKey(CodeChangeUtils.getRawOrShallowEntities(element),
				(pathToEntity, entity) -> {
					// Method declarations without a body are skipped; returning false stops
					// descending into a matched method, so nested methods become part of the outer
					// region instead of separate ones.
					if (isMethodAndNotFiltered(entity, element) && !entity.getSubtype().contains("declaration")) {
						MethodMatchRegion matchRegion = new MethodMatchRegion(commit.getTimestamp(), element, entity,
								pathToEntity, originPath);
						targetList.add(fixTimestamp(matchRegion, changeRegions));
						return false;
					}
					return true;
				});
	}

	/** Returns whether the entity is a method whose start offset is not filtered. */
	private static boolean isMethodAndNotFiltered(ShallowEntity entity, TokenElementInfo element) {
		return entity.getType() == EShallowEntityType.METHOD
				&& !TokenElementUtils.isFilteredOffset(entity.getStartOffset(), element.getFilterDeletions());
	}

	/**
	 * Finds the good timestamp for a region, based on previous matchings.
	 */
	private static MatchRegion fixTimestamp(MatchRegion matchRegion,
			ChangeRegions changeRegions) {
		// Only old regions receive existing change regions; their last change timestamp is carried
		// over from the parent's code change index so unchanged methods keep their earlier
		// timestamp. findRegion must locate a region here, as its result is used without a null
		// check.
		if (changeRegions != null) {
			ChangeRegion existingRegion = changeRegions.findRegion(matchRegion);
			matchRegion.setLastChangeTimestamp(existingRegion.getLastChangeTimestamp());
		}
		return matchRegion;
	}

	/**
	 * Matches the {@code methodMatching} against the {@code indexContainer}.
	 */
	private void matchRegions(MethodRegionMatching methodMatching, IndexContainer indexContainer)
			throws StorageException {
		new RegionMatcher(methodMatching).performMatching(temporaryDataIndex, matchRegionCloneIndex,
				commit.getBranchName(), indexContainer.getCommit().getBranchName());
	}

	private void detectRefactorings(IndexContainer indexContainer,
			MethodRegionMatching methodMatching) throws StorageException {
		String parentBranch = indexContainer.getCommit().getBranchName();
		RefactoringDetector refactoringDetector = temporaryDataIndex.getRefactoringDetector(commit, parentBranch);
		refactoringDetector.setLogger(getLogger());
		// Renamings are detected before region contents are loaded, and refactorings only
		// afterwards, because the latter needs the content and shallow entities of matched
		// regions.
		refactoringDetector.detectRenamingsAndLoadChangedRegions(methodMatching.newRegions);
		ensureRegionsHaveContentAndEntities(indexContainer, methodMatching);
		refactoringDetector.detectRefactoringsAndAdjustLastChangeTimestamps(methodMatching.newRegions);
		// Stored back so the detector state survives to a later run of the same commit.
		temporaryDataIndex.setRefactoringDetector(commit, parentBranch, refactoringDetector);
	}

	private void ensureRegionsHaveContentAndEntities(IndexContainer indexContainer,
			MethodRegionMatching methodRegionMatching) throws StorageException {
		String parentBranch = indexContainer.getCommit().getBranchName();
		List<MatchRegion> matchedNewRegions = CollectionUtils
				.filter(methodRegionMatching.newRegions, MatchRegion::isMatched);
		List<MatchRegion> matchedOldRegions = CollectionUtils
				.filter(methodRegionMatching.oldRegions, MatchRegion::isMatched);
		// The boolean selects whether the content is read for new (true) or old (false) regions.
		RegionMatcher.ensureRegionsHaveContent(temporaryDataIndex, commit.getBranchName(), parentBranch,
				matchedNewRegions, true);
		RegionMatcher.ensureRegionsHaveContent(temporaryDataIndex, commit.getBranchName(), parentBranch,
				matchedOldRegions, false);
		// New regions load their entities from the current content index and their matches from
		// the parent's; old regions use the reverse pairing.
		ensureMethodsHaveShallowEntities(matchedNewRegions, getContentInfoIndex(),
				indexContainer.getContentIndex());
		ensureMethodsHaveShallowEntities(matchedOldRegions, indexContainer.getContentIndex(),
				getContentInfoIndex());
	}

	/**
	 * Write the Method info for the new regions and changed ChangeRegion Timestamps.
	 */
	private void persistResults(
			PairList<IndexContainer, MethodRegionMatching> indexesWithRegionMatchings,
			ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches) throws StorageException {
		for (MatchRegion newRegion : methodsWithAllMatches.getKeys()) {
			List<MatchedRegionWrapper> matchedRegions = methodsWithAllMatches.getCollection(newRegion);
			MethodInfoContainer newContainer = createMethodInfo(newRegion, matchedRegions);
			if (newContainer == null) {
				continue;
			}

			for (Pair<IndexContainer, MethodRegionMatching> regionWithMatchings : indexesWithRegionMatchings) {
				MethodRegionMatching methodMatching = regionWithMatchings.getSecond();
				// The same container is merged into every parent's matching, so each parent's
				// persisted method infos cover the new regions found via all parents.
				methodMatching.detectedMethodsInRegions.merge(newRegion.getUniformPath(),
						newContainer, MethodInfoContainer::merge);
			}
		}

		persistMethodContainers(indexesWithRegionMatchings);

		PairList<String, ChangeRegions> newChangeValues = determineNewChangeValues(pathsOfMatchedNewRegions,
				allNewRegionsByPath);

		if (!newChangeValues.isEmpty()) {
			getCodeChangeIndex().setValues(newChangeValues);
		}

		// Deleted keys are removed after the new values are written; a path that is both rewritten
		// and deleted cannot occur since the delta separates the two sets.
		removeDeletedKeys();
	}

	/**
	 * Persists all {@link MethodInfoContainer}s stored in the {@code indexesWithRegionMatchings}
	 * Also updates unmatchedRegions.
	 */
	private void persistMethodContainers(
			PairList<IndexContainer, MethodRegionMatching> indexesWithRegionMatchings) throws StorageException {
		for (Pair<IndexContainer, MethodRegionMatching> regionWithMethodMatching : indexesWithRegionMatchings) {
			IndexContainer indexContainer = regionWithMethodMatching.getFirst();
			MethodRegionMatching methodMatching = regionWithMethodMatching.getSecond();
			// Method infos are written per parent; removal afterwards keeps only added or changed
			// paths that received method infos.
			getMethodInfoIndex().setValues(new PairList<>(methodMatching.detectedMethodsInRegions));

			removeDeletedMethodInfos(methodMatching.detectedMethodsInRegions.keySet());
			persistUnmatchedRegions(methodMatching, indexContainer.getCommit().getBranchName());
		}
	}

	/**
	 * Removes keys of deleted elements from the codeChangeIndex.
	 */
	private void removeDeletedKeys() throws StorageException {
		KeyDelta contentDelta = getContentDelta();
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			getCodeChangeIndex().removeValues(contentDelta.getDeletedKeysAsStrings());
		}
	}

	/**
	 * Create the method infos for a new Region.
	 * Returns null if the match region should not be added as method info
	 */
	private MethodInfoContainer createMethodInfo(MatchRegion newRegion,
			List<MatchedRegionWrapper> matchedRegions) {
		// Regions without a body are excluded so declarations carry no method info; returning null
		// makes the caller skip the region.
		if (ELanguage.languageHasMethods(newRegion.getLanguage()) && !isEmptyMethodRegion(newRegion)) {
			MethodInfo newMethodInfo = new MethodInfoForRegionCreator(commit)
					.createMethodInfoForParents(newRegion, matchedRegions);
			return new MethodInfoContainer(Collections.singletonMap(newRegion, newMethodInfo));
		}
		return null;
	}

	/**
	 * Remove the MethodInfos of deleted elements and of added/changed elements not contained in {@code keysToKeep}.
	 */
	private void removeDeletedMethodInfos(Set<String> keysToKeep) throws StorageException {
		KeyDelta contentDelta = getContentDelta();
		// An added or changed file whose methods all turned out empty or method-free loses its
		// stale method infos here.
		Set<String> keysToDelete = CollectionUtils.differenceSet(contentDelta.getAddedOrChangedKeysAsStrings(),
				keysToKeep);
		keysToDelete.addAll(contentDelta.getDeletedKeysAsStrings());
		getMethodInfoIndex().removeValues(new ArrayList<>(keysToDelete));
	}

	/**
	 * Return true if the method has no body.
	 */
	private static boolean isEmptyMethodRegion(MatchRegion region) {
		return region instanceof MethodMatchRegion && !((MethodMatchRegion) region).hasChildren();
	}

	/**
	 * Determines the new {@link ChangeRegions} for all {@code pathsOfMatchedNewRegions}.
	 */
	private PairList<String, ChangeRegions> determineNewChangeValues(Set<String> pathsOfMatchedNewRegions,
			ListMap<String, MatchRegion> allNewRegionsByPath) throws StorageException {
		PairList<String, ChangeRegions> newChangeValues = new PairList<>();

		Map<String, ChangeRegions> existingChangeRegions = fetchExistingChangeRegions(pathsOfMatchedNewRegions);

		for (String path : pathsOfMatchedNewRegions) {
			ChangeRegions changeRegions = createOrUpdateChangeRegions(existingChangeRegions.get(path),
					allNewRegionsByPath.getCollection(path));
			newChangeValues.add(path, changeRegions);
		}
		return newChangeValues;
	}

	/**
	 * Update the timestamp of all changeRegions that match any of the newRegions.
	 *
	 * @param oldChangeRegions Version of the {@link ChangeRegions} from older revision we want to replace.
	 * @param newRegions       List of potentially changed regions since last created.
	 */
	private ChangeRegions createOrUpdateChangeRegions(ChangeRegions oldChangeRegions, List<MatchRegion> newRegions) {
		// A path can be in the set without any new regions, e.g. a changed file whose methods were
		// all filtered; it then gets an empty change regions object.
		if (newRegions == null) {
			newRegions = new ArrayList<>();
		}

		// If the stored value is already from this commit or a later one, it is patched in place
		// rather than replaced, so regions written by an earlier run for the same commit are kept.
		if (oldChangeRegions != null && oldChangeRegions.getCreationTimestamp() >= commit.getTimestamp()) {
			for (MatchRegion region : newRegions) {
				oldChangeRegions.replaceRegion(createChangeRegion(region));
			}
			return oldChangeRegions;
		}

		ChangeRegions result = new ChangeRegions(commit.getTimestamp());
		for (MatchRegion region : newRegions) {
			result.getRegions().add(createChangeRegion(region));
		}

		// Regions are sorted only for freshly built values; replaceRegion is relied on to keep the
		// existing order.
		result.sortRegions();
		return result;
	}

	/**
	 * Creates {@link ChangeRegion} from a {@link MatchRegion} produced during the {@link MethodRegionMatching}.
	 *
	 * Filters offsets for ABAP files, because we need change regions with the original file's offsets
	 */
	private static ChangeRegion createChangeRegion(MatchRegion region) {
		int startOffset = region.getStart();
		int endOffset = region.getEnd();

		// ABAP regions use filtered offsets internally, while change regions must refer to the
		// unfiltered file, e.g. start 10 with 5 filtered characters before it becomes 15.
		if (region.getLanguage() == ELanguage.ABAP) {
			StringOffsetTransformer transformer = new StringOffsetTransformer(region.getFilterDeletions());
			startOffset = transformer.getUnfilteredOffset(startOffset);
			endOffset = transformer.getUnfilteredOffset(endOffset);
		}

		return new ChangeRegion(startOffset, endOffset, region.getLastChangeTimestamp());
	}

	/**
	 * Fetches existing ChangeRegions from the index for a set of uniformPaths
	 */
	private Map<String, ChangeRegions> fetchExistingChangeRegions(Set<String> paths) throws StorageException {
		List<String> pathsList = new ArrayList<>(paths);
		List<ChangeRegions> existingChangeRegionsList = getCodeChangeIndex().getValues(pathsList);
		Map<String, ChangeRegions> existingChangeRegions = new HashMap<>();
		// Paths without a stored value are left out of the map, so a later get returns null and a
		// fresh value is built.
		for (int i = 0; i < pathsList.size(); i++) {
			if (existingChangeRegionsList.get(i) != null) {
				existingChangeRegions.put(pathsList.get(i), existingChangeRegionsList.get(i));
			}
		}
		return existingChangeRegions;
	}

	/**
	 * Makes sure the given methods and their matches have shallow entities in their content by loading them from the
	 * index, if necessary.
	 */
	private static void ensureMethodsHaveShallowEntities(List<MatchRegion> matchedRegions,
			TokenElementIndex contentIndex, TokenElementIndex matchContentIndex)
			throws StorageException {
		List<MethodMatchRegion> incompleteMethods = new ArrayList<>();
		List<MethodMatchRegion> incompleteMatchedMethods = new ArrayList<>();

		for (MatchRegion region : matchedRegions) {
			if (region instanceof MethodMatchRegion) {
				MethodMatchRegion method = (MethodMatchRegion) region;
				addMethodIfIncomplete(method, incompleteMethods);
				// The cast assumes a method region is always matched to a method region; regions
				// reaching here are all matched, so getMatch is not null.
				MethodMatchRegion matchedMethod = (MethodMatchRegion) method.getMatch();
				addMethodIfIncomplete(matchedMethod, incompleteMatchedMethods);
			}
		}

		loadShallowEntities(contentIndex, incompleteMethods);
		loadShallowEntities(matchContentIndex, incompleteMatchedMethods);
	}

	private static void addMethodIfIncomplete(MethodMatchRegion method, List<MethodMatchRegion> incompleteMethods) {
		// Content restored from the temporary index can hold only the path to the entity; those
		// with a path but no entity need loading.
		if (method.getContent().getPathToEntity() != null && method.getContent().getEntity() == null) {
			incompleteMethods.add(method);
		}
	}

	/**
	 * Given a list of method regions with incomplete content, this method loads the appropriate ShallowEntities from the
	 * content index into the methods' contents.
	 */
	private static void loadShallowEntities(TokenElementIndex contentIndex, List<MethodMatchRegion> incompleteMethods)
			throws StorageException {
		if (incompleteMethods.isEmpty()) {
			return;
		}

		// Distinct paths avoid loading the same file once per method.
		List<String> distinctUniformPaths = incompleteMethods.stream()
				.map(MatchRegion::getUniformPath)
				.distinct()
				.collect(Collectors.toList());
		List<TokenElementInfo> contents = contentIndex.getValues(distinctUniformPaths);

		HashMap<String, List<ShallowEntity>> shallowEntitiesForUniformPath = new HashMap<>();
		for (int i = 0; i < distinctUniformPaths.size(); i++) {
			shallowEntitiesForUniformPath.put(distinctUniformPaths.get(i),
					CodeChangeUtils.getRawOrShallowEntities(contents.get(i)));
		}

		for (MethodMatchRegion method : incompleteMethods) {
			MethodMatchRegionContent content = method.getContent();
			ShallowEntity entity = ShallowEntityTraversalUtils
					.getEntityFromListWithKey(shallowEntitiesForUniformPath.get(method.getUniformPath()),
							content.getPathToEntity());
			// Fails if the stored entity path no longer resolves in the loaded content.
			CCSMAssert.isNotNull(entity, "Could not find entity " + content.getPathToEntity() + " in file "
					+ method.getUniformPath());
			content.setEntity(entity);
		}
	}

	/**
	 * Removes matched old regions from the {@link #matchRegionCloneIndex}, persists the content of all regions that
	 * should be persisted and stores the regions of {@code methodMatching} that remain unmatched for the parent branch.
	 */
	private void persistUnmatchedRegions(MethodRegionMatching methodMatching, String parentBranch)
			throws StorageException {
		// Matched old regions can no longer serve as clone candidates for later matching.
		List<MatchRegion> matchedOldRegions = CollectionUtils.filter(methodMatching.oldRegions, MatchRegion::isMatched);
		for (MatchRegion matchedOldRegion : matchedOldRegions) {
			matchRegionCloneIndex.removeRegion(commit.getBranchName(), parentBranch, matchedOldRegion);
		}

		List<MatchRegion> newRegionsToPersist = CollectionUtils
				.filter(methodMatching.newRegions, MatchRegion::shouldBePersisted);
		temporaryDataIndex.setContentForRegions(commit.getBranchName(), parentBranch, newRegionsToPersist, true);

		List<MatchRegion> oldRegionsToPersist = CollectionUtils
				.filter(methodMatching.oldRegions, MatchRegion::shouldBePersisted);
		temporaryDataIndex.setContentForRegions(commit.getBranchName(), parentBranch, oldRegionsToPersist, false);

		// Only still unmatched regions are stored, so the next commit on this branch pair
		// continues matching from them.
		methodMatching.removeMatchedRegions();
		temporaryDataIndex.setUnmatchedRegions(commit.getBranchName(), parentBranch, methodMatching);
	}
}
