/*
 * Keeps the change regions of each file by uniform path and filters findings down to those in
 * recently changed code. The filter gathers findings with text region locations, loads the change
 * regions of their files in one batch, and keeps a finding when the latest change over its offsets
 * is at or after the timestamp.
 */
package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/** Stores the {@link ChangeRegions} (regions with their last change) per uniform path. */
@AIndex(name = CodeChangeIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CodeChangeIndex extends SerializationBasedValueIndexBase<ChangeRegions> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "code-change";

	/** Constructor. */
	public CodeChangeIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the findings (with text region locations) that lie in code changed
	 * at or after the given timestamp.
	 */
	public List<TrackedFinding> reduceToFindingsInChangedCode(Collection<TrackedFinding> findings, long timestamp,
			ILogger logger) throws StorageException {
		// candidates and paths are parallel lists, and the same index i is used for both below and
		// for the loaded changes.
		List<TrackedFinding> candidates = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			// Findings with any other location type are dropped and never reach the result.
			if (finding.getLocation() instanceof TextRegionLocation) {
				candidates.add(finding);
				paths.add(finding.getLocation().getUniformPath());
			}
		}
		// One batch read serves all candidates; a path repeated by several findings is just looked
		// up again.
		List<ChangeRegions> changes = getValues(paths);
		List<TrackedFinding> result = new ArrayList<>();
		for (int i = 0; i < candidates.size(); i++) {
			TextRegionLocation location = (TextRegionLocation) candidates.get(i).getLocation();
			// A file with no stored changes excludes its findings from the result, with only a
			// debug message.
			if (changes.get(i) == null) {
				logger.debug("No code change information for " + paths.get(i));
			} else if (changes.get(i).getMaximalTimestamp(location.getRawStartOffset(),
					location.getRawEndOffset()) >= timestamp) {
				// The check uses >=, so with timestamp 1000 a region last changed at 1000 counts
				// as changed.
				result.add(candidates.get(i));
			}
		}
		return result;
	}
}
