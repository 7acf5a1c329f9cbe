package com.melnevo.service.findings;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.resource.compare.DiffInputDescription;
import com.melnevo.service.resource.compare.DiffInputLocation;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Contains common functionality for services that want to return finding delta info when their findings are created or
 * removed and use data from the tracked findings index to obtain that info.
 */
public abstract class FindingsIntroductionRemovalServiceBase extends SolmeRioServiceBase {

	/**
	 * Creates a {@link TrackedFindingWithDiffInfo} that wraps the given finding and includes delta info from the
	 * element history.
	 */
	protected TrackedFindingWithDiffInfo createFindingWithDiffInfo(TrackedFinding finding)
			throws StorageException {
		// The creation info is always computed. The removal info is a no-diff pair while the
		// finding is alive.
		return new TrackedFindingWithDiffInfo(finding, determineCreationInfo(finding),
				determineRemovalInfo(finding));
	}

	/**
	 * Uses the creation revision of the given finding and the element history to find information about the change and
	 * diff entry that caused the creation and wraps them in a pair. If no diff can be determined, the first field of the
	 * pair will be null. The second field is true if the revision found in the element history is older than the
	 * finding's, so the finding must come from another change.
	 */
	private Pair<DiffInputDescription, Boolean> determineCreationInfo(TrackedFinding finding)
			throws StorageException {
		CommitDescriptor birthCommit = finding.getBirthCommit();
		HistoryAccessOption birthHistoryAccess = HistoryAccessOption.readTimestamp(birthCommit.getBranchName(),
				birthCommit.getTimestamp());

		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class, birthHistoryAccess);

		TrackedFinding initialFinding = index.getValue(finding.getId());
		// The finding must exist in the index read at its own birth commit; a missing entry fails
		// this assertion.
		CCSMAssert.isNotNull(initialFinding, "No corresponding initial finding found at birth commit " + birthCommit
				+ " for finding " + finding);

		ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class, birthHistoryAccess);
		ElementHistoryEntry creationHistoryEntry = historyIndex
				.getValue(initialFinding.getLocation().getUniformPath());
		CCSMAssert.isNotNull(creationHistoryEntry);

		return determineCreationInfo(initialFinding, birthCommit, creationHistoryEntry,
				historyIndex);
	}

	/**
	 * Analyzes the creation history entry and creates the appropriate elementDiff to show how the given finding has been
	 * created.
	 */
	private Pair<DiffInputDescription, Boolean> determineCreationInfo(TrackedFinding initialFinding,
			CommitDescriptor birthCommit,
			ElementHistoryEntry creationHistoryEntry, ElementHistoryIndex birthHistoryIndex)
			throws StorageException {
		// The element history entry is the file's last change at or before the birth commit. If it
		// is older, no diff belongs to this finding.
		if (creationHistoryEntry.getTimestamp() < birthCommit.getTimestamp()) {
			// if the revision from the ElementHistory is older than that of the
			// finding, the finding must have been created by another change
			return new Pair<>(null, true);
		}

		// A newly added file has no earlier version to diff against.
		if (creationHistoryEntry.getChangeType() == ERepositoryChangeType.ADD) {
			return noDiff();
		}

		DiffInputLocation leftLocation;
		if (creationHistoryEntry.getChangeType() == ERepositoryChangeType.ORIGIN_CHANGE) {
			// An origin change counts as a move only when the origin path is gone or deleted at
			// birth; a copy whose origin still exists gets no diff.
			if (!isMove(creationHistoryEntry, birthHistoryIndex)) {
				return noDiff();
			}

			leftLocation = new DiffInputLocation(creationHistoryEntry.getOriginPath(),
					creationHistoryEntry.getOriginCommit());
		} else {
			leftLocation = new DiffInputLocation(initialFinding.getLocation().getUniformPath(),
					resolveParent(birthCommit));
		}

		// A line of -1 is used when the location has no text region.
		int line = -1;
		if (initialFinding.getLocation() instanceof TextRegionLocation) {
			line = ((TextRegionLocation) initialFinding.getLocation()).getRawStartLine();
		}

		DiffInputLocation rightLocation = new DiffInputLocation(initialFinding.getLocation().getUniformPath(),
				birthCommit, line);

		return new Pair<>(new DiffInputDescription(leftLocation, rightLocation), false);
	}

	private static Pair<DiffInputDescription, Boolean> noDiff() {
		return new Pair<>(null, false);
	}

	private static boolean isMove(ElementHistoryEntry creationHistoryEntry, ElementHistoryIndex birthHistoryIndex)
			throws StorageException {
		ElementHistoryEntry originEntry = birthHistoryIndex.getValue(creationHistoryEntry.getOriginPath());
		return originEntry == null || originEntry.getChangeType() == ERepositoryChangeType.DELETE;
	}

	/**
	 * Uses the removal revision of the given finding and the element history to find information about the change and
	 * diff entry that caused the removal and wraps them in a pair. If no diff can be determined, the first field of the
	 * pair will be null. The second field is true if the revision found in the element history is older than the
	 * finding's, so the removal must come from another change.
	 */
	private Pair<DiffInputDescription, Boolean> determineRemovalInfo(TrackedFinding finding)
			throws StorageException {
		// Alive findings have no death commit, so there is no removal to explain.
		if (finding.isAlive()) {
			return noDiff();
		}

		CommitDescriptor deathCommit = finding.getDeathCommit();
		ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
				HistoryAccessOption.readTimestamp(deathCommit.getBranchName(), deathCommit.getTimestamp()));
		ElementHistoryEntry removalHistoryEntry = historyIndex.getValue(finding.getLocation().getUniformPath());
		CCSMAssert.isNotNull(removalHistoryEntry);

		return determineRemovalInfo(finding, deathCommit, removalHistoryEntry, historyIndex);
	}

	/**
	 * Analyzes the removal history entry and creates the appropriate elementDiff to show how the given finding has been
	 * removed.
	 */
	private Pair<DiffInputDescription, Boolean> determineRemovalInfo(TrackedFinding finding, CommitDescriptor deathCommit,
			ElementHistoryEntry removalHistoryEntry, ElementHistoryIndex historyIndex)
			throws StorageException {
		if (removalHistoryEntry.getTimestamp() < deathCommit.getTimestamp()) {
			// if the revision from the ElementHistory is older than that of the
			// finding, the finding must have been removed by another change
			return new Pair<>(null, true);
		}

		int line = -1;
		if (finding.getLocation() instanceof TextRegionLocation) {
			line = ((TextRegionLocation) finding.getLocation()).getRawStartLine();
		}

		// The left side is the parent of the death commit at the finding's line. The right side
		// depends on the change type.
		DiffInputLocation leftLocation = new DiffInputLocation(finding.getLocation().getUniformPath(),
				resolveParent(deathCommit), line);
		if (removalHistoryEntry.getChangeType() == ERepositoryChangeType.EDIT) {
			return new Pair<>(new DiffInputDescription(leftLocation,
					new DiffInputLocation(finding.getLocation().getUniformPath(), deathCommit)), false);
		}

		// If the change was not an edit, the file may have been renamed; a new path whose origin
		// is the finding's path is taken as the target.
		DiffInputLocation renameTarget = findRenameTarget(finding, deathCommit, historyIndex);
		if (renameTarget != null) {
			return new Pair<>(new DiffInputDescription(leftLocation, renameTarget), false);
		}

		return noDiff();
	}

	/**
	 * Finds all files that were changed and not deleted at the given commit. Then uses the element history to find the
	 * rename target that has the finding's uniform path as its origin path and returns its location.
	 */
	private DiffInputLocation findRenameTarget(TrackedFinding finding, CommitDescriptor deathCommit,
			ElementHistoryIndex historyIndex)
			throws StorageException {
		RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
		List<RepositoryLogFileEntry> files = logFileIndex.getEntriesByCommit(deathCommit);
		List<String> candidatePaths = new ArrayList<>();
		for (RepositoryLogFileEntry file : files) {
			if (!file.isDeleted()) {
				candidatePaths.add(file.getUniformPath());
			}
		}

		if (candidatePaths.isEmpty()) {
			return null;
		}
		// This relies on getValues keeping the order of candidatePaths, so index i maps each entry
		// back to its path. A null entry means that path has no history.
		List<ElementHistoryEntry> historyEntries = historyIndex.getValues(candidatePaths);
		for (int i = 0; i < historyEntries.size(); i++) {
			ElementHistoryEntry entry = historyEntries.get(i);
			if (entry != null && finding.getLocation().getUniformPath().equals(entry.getOriginPath())) {
				return new DiffInputLocation(candidatePaths.get(i), deathCommit);
			}
		}

		return null;
	}

	/** Tracked finding with information about how the finding was created and removed. */
	public static class TrackedFindingWithDiffInfo extends TrackedFinding {

		private static final long serialVersionUID = 1L;

		private final DiffInputDescription creationDiff;

		private final boolean createdByOtherChange;

		private final DiffInputDescription removalDiff;

		private final boolean removedByOtherChange;

		/**
		 * Creates a tracked finding from the basic data plus additional information about the creation and removal elementDiff
		 * of the finding.
		 */
		public TrackedFindingWithDiffInfo(TrackedFinding trackedFinding,
				Pair<DiffInputDescription, Boolean> creationInfo,
				Pair<DiffInputDescription, Boolean> removalInfo) {
			super(trackedFinding);
			creationDiff = creationInfo.getFirst();
			createdByOtherChange = creationInfo.getSecond();
			removalDiff = removalInfo.getFirst();
			removedByOtherChange = removalInfo.getSecond();
		}

		/** Returns the elementDiff information about the creation of the wrapped finding. */
		public DiffInputDescription getCreationDiff() {
			return creationDiff;
		}

		/** Returns whether the wrapped finding was created by another change than the last change of its file. */
		public boolean isCreatedByOtherChange() {
			return createdByOtherChange;
		}

		/** Returns the elementDiff information about the removal of the wrapped finding. */
		public DiffInputDescription getRemovalDiff() {
			return removalDiff;
		}

		/** Returns whether the wrapped finding was removed by another change than the last change of its file. */
		public boolean isRemovedByOtherChange() {
			return removedByOtherChange;
		}
	}
}
