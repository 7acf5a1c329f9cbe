package com.melnevo.service.findings;

import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.resource.utils.ResourceUtils;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for the findings services. */
public class FindingsServiceUtils {

	/**
	 * Retrieves all findings for the files under an architecture path. The
	 * order of the provided paths is preserved.
	 */
	private static PairList<String, List<TrackedFinding>> getFindingsForArchitecture(
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, String uniformPath,
			ILogger logger) throws StorageException {
		ContainerIndex containerIndex = projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir",
				historyAccessOption);
		// The list is copied so the file order fixed here is the order passed to the index lookup
		// and zipped back against its result.
		List<String> files = new ArrayList<>(ArchitectureMetricsUtils.getLeafPaths(containerIndex, uniformPath));
		TrackedFindingsIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
				historyAccessOption);
		// One value list per requested path, positionally aligned with files; a path without an
		// entry can come back as null, which createFindingsResult turns into an empty list.
		List<ArrayList<TrackedFinding>> findingsForFiles = findingsIndex.getValues(files);
		return createFindingsResult(files, findingsForFiles, logger);
	}

	/** Zips list into {@link PairList}. */
	private static PairList<String, List<TrackedFinding>> createFindingsResult(List<String> files,
			List<ArrayList<TrackedFinding>> findingsForFiles, ILogger logger) {
		PairList<String, List<TrackedFinding>> findings = new PairList<>();
		// Zipping relies on both lists having equal length and matching positions; the resulting
		// pairs keep the order of files.
		PairList.zip(files, findingsForFiles).forEach((file, findingsList) -> {
			// A null entry is reported and replaced by an empty list rather than dropped, so every
			// requested path still appears in the result.
			if (findingsList == null) {
				logger.warn("Encountered null entry in TrackedFindingsIndex for path: " + file
						+ ". Did the FindingsTracker crash previously? Using empty list.");
				findings.add(file, CollectionUtils.emptyList());
				return;
			}
			findings.add(file, findingsList);
		});
		return findings;
	}

	/**
	 * Retrieves all findings for the files that have an entry in
	 * {@link TrackedFindingsIndex} under the given uniform path (which might be
	 * an architecture path). The order of the provided paths is preserved.
	 */
	public static PairList<String, List<TrackedFinding>> getFindingsArchitectureAware(
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, String uniformPath,
			ILogger logger) throws StorageException {
		// Architecture paths are resolved through their leaf files instead of a prefix scan of the
		// findings index.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return getFindingsForArchitecture(projectStorageSystem, historyAccessOption, uniformPath, logger);
		}

		ContainerIndex containerIndex = projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir",
				historyAccessOption);

		// Ensure that we always have a trailing slash if a container was given
		if (ResourceUtils.getResourceType(uniformPath, containerIndex) == EResourceType.CONTAINER
				&& !StringUtils.isEmpty(uniformPath)) {
			// Without the trailing slash, the prefix lookup for a directory such as "src/a" would
			// also match siblings like "src/ab". The empty path stays empty so it still matches
			// every entry.
			uniformPath = StringUtils.ensureEndsWith(uniformPath, "/");
		}

		TrackedFindingsIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
				historyAccessOption);
		// Prefix lookup also covers a single file path, returning just the entries that start with
		// it.
		PairList<String, ArrayList<TrackedFinding>> entriesStartingWith = findingsIndex.getEntriesStartingWith(uniformPath);
		return createFindingsResult(entriesStartingWith.extractFirstList(), entriesStartingWith.extractSecondList(), logger);
	}

}
