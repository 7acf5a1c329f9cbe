package com.melnevo.service.upload.coverage;

import com.melnevo.service.upload.parser.ReportParserBase;
import com.melnevo.service.upload.parser.ReportParserException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for coverage report parsers. */
public abstract class CoverageReportParserBase extends ReportParserBase {

	/** Retriever for the coverage data reported by the report parser. */
	private final LineCoverageInfoRetriever coverageInfoRetriever = new LineCoverageInfoRetriever();

	/**
	 * First looks up the Melnevo path and unique path reported by the coverage analysis tool from
	 * the corresponding {@link TokenElementInfo}. Then adjusts the coverage information to entities
	 * if necessary. Finally, it adds the coverage to the importInfos.
	 */
	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		// We first build a map from the paths in Melnevo to the corresponding paths of the
		// coverage report. If the tool reported multiple paths that map to the same Melnevo
		// file, only the coverage of the best matching report path is imported for that file.
		Map<String, LineCoverageInfo> coverageData = coverageInfoRetriever.getCoverageData();
		// Report paths that do not resolve drop out here, so their coverage is never imported.
		Map<String, String> pathInMelnevoToPathInReport = getPathMapping(coverageData);

		List<ExternalAnalysisImportInfo> importInfos = new ArrayList<>();
		for (String pathInMelnevo : pathInMelnevoToPathInReport.keySet()) {
			// Only the chosen report path's coverage is used; coverage from other report paths for
			// the same file is dropped, not merged.
			LineCoverageInfo coverage = coverageData.get(pathInMelnevoToPathInReport.get(pathInMelnevo));
			TokenElementInfo tokenElement = getTokenElementInfo(pathInMelnevo);
			if (tokenElement == null) {
				getLogger().warn("Ignored coverage for non-existent file: " + pathInMelnevo);
				continue;
			}
			// Adjustment changes the coverage object in place before it is imported.
			adjustCoverageToEntities(tokenElement, coverage);
			importInfos.add(
					new ExternalAnalysisImportInfo(pathInMelnevo, null, null, coverage, null, null, null));
		}

		return new ExternalAnalysisImportInfos(importInfos);
	}

	/**
	 * Creates a map from {@code pathInMelnevo -> pathInReport}. If one {@code pathInMelnevo}
	 * maps to multiple {@code pathInReport}s, we use the longest matching suffix of
	 * {@code pathInReport} and {@code pathInMelnevo} to determine the
	 * {@code (pathInReport, pathInMelnevo)} pair.
	 */
	private Map<String, String> getPathMapping(Map<String, LineCoverageInfo> coverageData)
			throws StorageException {
		Map<String, String> pathInMelnevoToPathInReport = new HashMap<>();
		for (String pathInReport : coverageData.keySet()) {
			String pathInMelnevo = resolvePath(pathInReport);
			if (pathInMelnevo == null) {
				continue;
			}
			if (pathInMelnevoToPathInReport.containsKey(pathInMelnevo)) {
				String existingMappedPath = pathInMelnevoToPathInReport.get(pathInMelnevo);
				// Example: for Melnevo path "src/a/X.java", the report path "b/a/X.java" (suffix
				// "/a/X.java") replaces "c/X.java" (suffix "/X.java").
				if (StringUtils.longestCommonSuffix(pathInReport, pathInMelnevo)
						.length() > StringUtils.longestCommonSuffix(pathInReport, existingMappedPath).length()) {
					pathInMelnevoToPathInReport.put(pathInMelnevo, pathInReport);
				}
			} else {
				pathInMelnevoToPathInReport.put(pathInMelnevo, pathInReport);
			}
		}
		return pathInMelnevoToPathInReport;
	}

	/**
	 * Optional hook for implementing classes to further adjust / filter coverage information based
	 * on the entities in the given {@link TokenElementInfo}.
	 */
	protected void adjustCoverageToEntities(TokenElementInfo tokenElement, LineCoverageInfo coverageInfo) {
	}

	@Override
	public final void parse(String report) throws ReportParserException {
		// All parse calls on one instance share the same retriever, so coverage from several
		// reports adds up before conversion.
		parseCoverageReport(report, coverageInfoRetriever);
	}

	/**
	 * Parses the given report and uses the retriever to collect the coverage information.
	 *
	 * @param report
	 *            the coverage report
	 * @param retriever
	 *            the coverage retriever that extracts coverage information for each uniform path
	 *            mentioned in the report
	 * @throws ReportParserException
	 *             if parsing fails
	 */
	protected abstract void parseCoverageReport(String report, LineCoverageInfoRetriever retriever)
			throws ReportParserException;
}
