package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.MethodMatchRegion;
import com.melnevo.index.code_change.refactoring_detection.abap.AbapMethodRefactoringDetectorStrategy;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * Detects changes of matched methods that are refactorings only (renames); such
 * methods keep the last change timestamp of their old version.
 */
public class RefactoringDetector implements Serializable {

	/**
	 * The logger is transient, so after deserialization it is null until setLogger is called
	 * again.
	 */
	private static final long serialVersionUID = 1L;

	/** The renames detected so far. */
	private final RenameDetector renameDetector = new RenameDetector();

	/** The logger. */
	private transient ILogger logger;

	/** Sets the logger. */
	public void setLogger(ILogger logger) {
		this.logger = logger;
	}

	/**
	 * Detects class and method renames from the matched new regions; regions whose
	 * content differs from their match must have their contents loaded before
	 * {@link #detectRefactoringsAndAdjustLastChangeTimestamps(List)}.
	 */
	public void detectRenamingsAndLoadChangedRegions(List<MatchRegion> newRegions) {
		// The result only controls logging; with no logger set, the renames are still detected.
		if (renameDetector.detectRenames(newRegions) && logger != null) {
			logger.debug("Detected renamed methods or classes");
		}
	}

	/**
	 * Lets each matched, changed method keep the timestamp of its old version if
	 * the change consists of refactorings only.
	 */
	public void detectRefactoringsAndAdjustLastChangeTimestamps(List<MatchRegion> newRegions) {
		for (MatchRegion newRegion : newRegions) {
			// Only matched methods on both sides with loaded content and a different content hash
			// need a decision; identical hashes are unchanged anyway.
			if (!newRegion.isMatched() || !(newRegion instanceof MethodMatchRegion)
					|| !(newRegion.getMatch() instanceof MethodMatchRegion) || !newRegion.hasContent()
					|| !newRegion.getMatch().hasContent()
					|| newRegion.getContentHash().equals(newRegion.getMatch().getContentHash())) {
				continue;
			}
			MethodRefactoringDetectorStrategyBase strategy = createStrategy(newRegion.getLanguage());
			// The match is the old version and is passed first.
			if (strategy != null && strategy.containsRefactoringsOnly((MethodMatchRegion) newRegion.getMatch(),
					(MethodMatchRegion) newRegion, renameDetector)) {
				// A pure refactoring does not count as a change, so the old timestamp is carried
				// over.
				newRegion.setLastChangeTimestamp(newRegion.getLastChangeTimestampOfMatch());
				// Without this flag the adjusted timestamp would not be marked for saving.
				newRegion.setNeedsToBeSavedForRefactoringDetection(true);
			}
		}
	}

	/** Returns the strategy for the language or null if refactorings are not detected for it. */
	private static MethodRefactoringDetectorStrategyBase createStrategy(ELanguage language) {
		// Only ABAP has a strategy; methods in other languages keep their new timestamp.
		if (language == ELanguage.ABAP) {
			return new AbapMethodRefactoringDetectorStrategy();
		}
		return null;
	}
}
