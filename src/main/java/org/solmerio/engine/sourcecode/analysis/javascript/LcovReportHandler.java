package org.solmerio.engine.sourcecode.analysis.javascript;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses LCOV trace files: 'SF:' starts the record of a source file, 'DA:'
 * gives the hit count of a line and 'BRDA:' the count of a branch on a line;
 * a line with hits and an untaken branch is partially covered. Records end
 * with 'end_of_record'.
 */
public class LcovReportHandler {

	/** The retriever for the coverage infos. */
	private final LineCoverageInfoRetriever retriever;

	/** Constructor. */
	public LcovReportHandler(LineCoverageInfoRetriever retriever) {
		this.retriever = retriever;
	}

	/** Parses the report and stores the coverage. */
	public void handleReport(String report) throws SolmeRioException {
		LineCoverageInfo info = null;
		// Both maps collect one record at a time and are cleared by store.
		Map<Integer, Long> hitsByLine = new HashMap<>();
		Map<Integer, Boolean> untakenBranchByLine = new HashMap<>();
		String[] lines = StringUtils.splitLines(report);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			try {
				if (line.startsWith("SF:")) {
					// The trimmed path after "SF:" is the retriever key.
					info = retriever.retrieve(line.substring(3).trim());
				} else if (line.startsWith("DA:")) {
					String[] parts = line.substring(3).split(",");
					// DA is "line,hits"; repeated DA lines for the same line add their hits.
					hitsByLine.merge(Integer.parseInt(parts[0].trim()), Long.parseLong(parts[1].trim()), Long::sum);
				} else if (line.startsWith("BRDA:")) {
					String[] parts = line.substring(5).split(",");
					// BRDA is "line,block,branch,taken"; "-" marks a branch never reached and
					// counts as untaken like 0.
					String taken = parts[3].trim();
					boolean untaken = taken.equals("-") || Long.parseLong(taken) == 0;
					// One untaken branch is enough to mark the line.
					untakenBranchByLine.merge(Integer.parseInt(parts[0].trim()), untaken, Boolean::logicalOr);
				} else if (line.equals("end_of_record")) {
					if (info == null) {
						// Line numbers in messages are 1-based.
						throw new SolmeRioException("Record without source file ends in line " + (i + 1));
					}
					store(info, hitsByLine, untakenBranchByLine);
					info = null;
				}
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				// Missing fields and non-numeric values both surface as SolmeRioException naming
				// the offending line.
				throw new SolmeRioException("Invalid LCOV data in line " + (i + 1) + ": " + line, e);
			}
		}
		// A final record without 'end_of_record' is still stored.
		if (info != null) {
			store(info, hitsByLine, untakenBranchByLine);
		}
	}

	/** Stores the collected line data of a record in the info and clears the data. */
	private static void store(LineCoverageInfo info, Map<Integer, Long> hitsByLine,
			Map<Integer, Boolean> untakenBranchByLine) {
		for (Map.Entry<Integer, Long> entry : hitsByLine.entrySet()) {
			ELineCoverage coverage = ELineCoverage.NOT_COVERED;
			if (entry.getValue() > 0) {
				coverage = ELineCoverage.FULLY_COVERED;
				if (untakenBranchByLine.getOrDefault(entry.getKey(), false)) {
					coverage = ELineCoverage.PARTIALLY_COVERED;
				}
			}
			info.addLineCoverage(entry.getKey(), coverage);
		}
		hitsByLine.clear();
		untakenBranchByLine.clear();
	}
}
