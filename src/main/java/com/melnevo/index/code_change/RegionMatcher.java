package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Matches the regions of the new version of files to the regions of the old
 * version: first by qualified name, then by origin (renamed/moved files), then
 * by equal content (moved code, also from earlier unmatched regions kept in
 * the {@link MatchRegionCloneIndex}). Regions with unchanged content keep their
 * last change timestamp.
 */
public class RegionMatcher {

	/** The regions to match. */
	private final MethodRegionMatching methodMatching;

	/** Constructor. */
	RegionMatcher(MethodRegionMatching methodMatching) {
		this.methodMatching = methodMatching;
	}

	/** Performs the matching and stores the old regions that stay unmatched in the clone index. */
	public void performMatching(TemporaryCodeChangeSynchronizerDataIndex temporaryDataIndex,
			MatchRegionCloneIndex cloneIndex, String branch, String parentBranch) throws StorageException {
		// Order matters: each pass only uses regions still unmatched, so name matches win over
		// origin matches and both win over content matches.
		matchByKey(MatchRegion::getQualifiedName, MatchRegion::getQualifiedName);
		// Regions without origin information get a null key and are skipped; the origin name of a
		// new region is looked up among old qualified names.
		matchByKey(region -> region.hasOriginInformation() ? region.getOriginQualifiedName() : null,
				MatchRegion::getQualifiedName);
		matchByKey(MatchRegion::getContentHash, MatchRegion::getContentHash);

		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}
			// Only the first stored clone is used and then removed, so one stored region matches
			// at most one new region.
			for (MatchRegion clone : cloneIndex.getRegionsWithContentHash(branch, parentBranch,
					newRegion.getContentHash())) {
				newRegion.match(clone);
				cloneIndex.removeRegion(branch, parentBranch, clone);
				break;
			}
		}

		// Old regions still unmatched are kept so a later matching can find them by content.
		for (MatchRegion oldRegion : methodMatching.oldRegions) {
			if (!oldRegion.isMatched()) {
				cloneIndex.addRegion(branch, parentBranch, oldRegion);
			}
		}
		// Only unchanged content inherits the old timestamp; a region matched but changed keeps
		// its own.
		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched() && newRegion.getContentHash().equals(newRegion.getMatch().getContentHash())) {
				newRegion.setLastChangeTimestamp(newRegion.getLastChangeTimestampOfMatch());
			}
		}
	}

	/** Matches unmatched new and old regions with equal (non-null) keys. */
	private void matchByKey(Function<MatchRegion, String> newKey, Function<MatchRegion, String> oldKey) {
		Map<String, MatchRegion> oldByKey = new HashMap<>();
		for (MatchRegion oldRegion : methodMatching.oldRegions) {
			String key = oldKey.apply(oldRegion);
			if (!oldRegion.isMatched() && key != null) {
				// With duplicate keys the first old region wins; the others stay unmatched in this
				// pass.
				oldByKey.putIfAbsent(key, oldRegion);
			}
		}
		for (MatchRegion newRegion : methodMatching.newRegions) {
			String key = newKey.apply(newRegion);
			MatchRegion oldRegion = key == null ? null : oldByKey.get(key);
			// The old region is checked again because an earlier new region in this loop may
			// already have taken it.
			if (!newRegion.isMatched() && oldRegion != null && !oldRegion.isMatched()) {
				newRegion.match(oldRegion);
			}
		}
	}

	/** Loads the stored contents of the given regions that have none. */
	public static void ensureRegionsHaveContent(TemporaryCodeChangeSynchronizerDataIndex temporaryDataIndex,
			String branch, String parentBranch, List<MatchRegion> regions, boolean isNew) throws StorageException {
		List<MatchRegion> withoutContent = new ArrayList<>();
		for (MatchRegion region : regions) {
			if (!region.hasContent()) {
				withoutContent.add(region);
			}
		}
		List<MatchRegionContent> contents = temporaryDataIndex.getContentForRegions(branch, parentBranch,
				withoutContent, isNew);
		// Contents come back one per region in the same order, so index i belongs to
		// withoutContent i; a null leaves that region without content.
		for (int i = 0; i < withoutContent.size(); i++) {
			if (contents.get(i) != null) {
				withoutContent.get(i).setContent(contents.get(i));
			}
		}
	}
}
