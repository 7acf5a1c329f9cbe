package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;

/**
 * Finds sequences of simple getters (or setters), i.e. consecutive methods with at most one statement. Such sequences
 * look alike after normalization and would be reported as clones.
 */
public class SimpleGetterSequenceDetector {

	/** Minimal number of consecutive simple methods forming a sequence. */
	private static final int MIN_SEQUENCE_LENGTH = 3;

	/** Returns the (character offset) regions of the sequences in the parse tree. */
	public static RegionSet findRegions(List<ShallowEntity> parseTree) {
		RegionSet regions = new RegionSet();
		collectRegions(parseTree, regions);
		return regions;
	}

	/** Collects the sequences among the entities and (recursively) their children. */
	private static void collectRegions(List<ShallowEntity> entities, RegionSet regions) {
		int sequenceStart = -1;
		// The loop runs one past the end so that a sequence reaching the last entity is closed as
		// well.
		for (int i = 0; i <= entities.size(); i++) {
			boolean simple = i < entities.size() && isSimpleMethod(entities.get(i));
			if (simple && sequenceStart < 0) {
				sequenceStart = i;
			} else if (!simple && sequenceStart >= 0) {
				// i - sequenceStart is the run length. For example, simple methods at 2, 3 and 4
				// closed at i = 5 give 3, which is kept.
				if (i - sequenceStart >= MIN_SEQUENCE_LENGTH) {
					regions.add(new Region(entities.get(sequenceStart).getStartOffset(),
							entities.get(i - 1).getEndOffset()));
				}
				sequenceStart = -1;
			}
			// Simple methods are not descended into; other entities may contain sequences of their
			// own.
			if (i < entities.size() && !simple) {
				collectRegions(entities.get(i).getChildren(), regions);
			}
		}
	}

	/** Returns whether the entity is a method with at most one statement. */
	private static boolean isSimpleMethod(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD || entity.getChildren().size() > 1) {
			return false;
		}
		// A single child counts only if it has no children itself, so a statement with a nested
		// block does not.
		return entity.getChildren().isEmpty() || !entity.getChildren().get(0).hasChildren();
	}
}
