package org.solmerio.engine.dotnet.coverage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Collects line coverage for files identified by ids, where the mapping of ids
 * to paths may be given before or after the coverage (as in .NET coverage
 * reports). {@link #storeCoverageInfo()} finally stores the coverage by path.
 */
public class LookupBasedCoverageCreator {

	/** The retriever for the coverage infos. */
	private final LineCoverageInfoRetriever retriever;

	/** The logger. */
	private final ILogger logger;

	/** The paths by file id. */
	private final Map<Integer, String> pathsById = new HashMap<>();

	/** The collected coverage by file id and line. */
	private final Map<Integer, Map<Integer, ELineCoverage>> coverageById = new LinkedHashMap<>();

	/** Constructor. */
	public LookupBasedCoverageCreator(LineCoverageInfoRetriever retriever, ILogger logger) {
		this.retriever = retriever;
		this.logger = logger;
	}

	/** Stores the path of a file id. */
	public void storeFileMapping(Integer fileId, String path) {
		// A later mapping for the same id replaces the earlier one.
		pathsById.put(fileId, path);
	}

	/** Adds the coverage for all lines from start to end line (inclusive) of the file. */
	public void addLineCoverage(Integer fileId, int startLine, int endLine, ELineCoverage coverage) {
		// The entry is created before the loop, so a range with its end before its start still
		// registers the id and may log it as unknown.
		Map<Integer, ELineCoverage> lines = coverageById.computeIfAbsent(fileId, id -> new HashMap<>());
		for (int line = startLine; line <= endLine; line++) {
			// Overlapping ranges keep the value later in ELineCoverage's declaration order,
			// whichever arrived first.
			lines.merge(line, coverage, (oldValue, newValue) -> oldValue.compareTo(newValue) >= 0 ? oldValue : newValue);
		}
	}

	/** Stores the collected coverage in the retriever. Coverage of unknown file ids is dropped (and logged). */
	public void storeCoverageInfo() {
		// Ids are stored in first-seen order. Nothing is cleared, so each call stores all
		// collected coverage again.
		for (Map.Entry<Integer, Map<Integer, ELineCoverage>> entry : coverageById.entrySet()) {
			String path = pathsById.get(entry.getKey());
			if (path == null) {
				logger.warn("Ignoring coverage for unknown source file id " + entry.getKey());
				continue;
			}
			for (Map.Entry<Integer, ELineCoverage> line : entry.getValue().entrySet()) {
				// Ids mapped to the same path add to the same info.
				retriever.retrieve(path).addLineCoverage(line.getKey(), line.getValue());
			}
		}
	}
}
