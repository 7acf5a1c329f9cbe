/*
 * Turns FxCop reports into findings in two phases. parse() lets FxCopReportReader call
 * createFxCopFinding for each entry, which buffers an FxCopFinding and records the entry's type
 * name, cut at the first '+', in allEncounteredTypes. collectFindings() then resolves all recorded
 * types to files in a single type-index lookup and emits each finding either at its reported path
 * and file or, when either is empty, at the file found for its type. Before upload,
 * checkEnabledAnalysesAndTools requires the FxCop tool and a quality indicator group named
 * Architecture Conformance.
 */
package com.melnevo.service.upload.parser;

import com.melnevo.service.upload.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.fxcop.FxCopReportReader;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.text.TextElementUtils;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses reports in the FxCop format.
 */
public class FxCopReportParser extends FindingCollectingReportParserBase {
	/**
	 * Raw findings gathered during parse(), consumed by collectFindings().
	 */
	private final List<FxCopFinding> fxCopFindings = new ArrayList<>();
	/**
	 * A set, so each type name is sent to the type index once no matter how many findings share
	 * it.
	 */
	private final Set<String> allEncounteredTypes = new HashSet<>();

	@Override
	public void parse(String report) throws ReportParserException {
		ITextElement reportElement = TextElementUtils.createInMemoryTextElement("report.xml", report);

		try {
			// The reader calls createFxCopFinding once per finding in the report.
			new FxCopReportReader(this::createFxCopFinding).loadReport(reportElement);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {

		// The tool check comes first, then the architecture check below.
		checkEnabledAnalysisTool(EAnalysisTool.FXCOP, analysisProfile, projectName);

		boolean archAnalysisEnabled = isArchitectureAnalysisEnabled(analysisProfile);
		if (!archAnalysisEnabled) {
			throw new PreconditionFailedException("Upload failed. Architecture analysis is not enabled "
					+ "in the analysis configuration for project: " + projectName + ". "
					+ "In order for FxCop uploads to work, architecture analysis needs to be enabled.");
		}
	}

	/**
	 * Checks whether the given {@code AnalysisProfile} contains a group named {@code Architecture Conformance} in any
	 * of its quality indicators.
	 */
	private static boolean isArchitectureAnalysisEnabled(AnalysisProfile analysisProfile) {
		// Returns on the first matching group; a profile with no indicators or groups yields
		// false.
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
				if ("Architecture Conformance".equals(analysisGroup.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Creates a finding for the given data and adds it to the internal collection of findings.
	 */
	private void createFxCopFinding(String message, String path, String file, String ruleId, String type,
			int lineNumber, String checkId, String checkName) {
		fxCopFindings.add(new FxCopFinding(message, path, file, ruleId, type, lineNumber, checkId, checkName));
		// Stored without suffix so nested types share their outer type's entry in the type lookup.
		allEncounteredTypes.add(stripTypeSuffix(type));
	}

	@Override
	protected void collectFindings() throws StorageException {
		// Built once up front so every type finding reuses the same lookup.
		Map<String, String> typePathMap = getTypeUniformPathMap();
		for (FxCopFinding fxCopFinding : fxCopFindings) {
			// Both path and file must be non-empty to use the file location; otherwise the finding
			// falls back to its type.
			if (!StringUtils.isEmpty(fxCopFinding.getPath()) && !StringUtils.isEmpty(fxCopFinding.getFile())) {
				createFileLocationFinding(fxCopFinding);
			} else {
				createTypeFinding(fxCopFinding, typePathMap);
			}
		}
	}

	/**
	 * Creates a finding based on type information. This matches the uniform path of the class/interface/etc.
	 */
	private void createTypeFinding(FxCopFinding fxCopFinding, Map<String, String> typePathMap) throws StorageException {
		// Stripped again so the key matches the stripped names used in the map.
		String type = stripTypeSuffix(fxCopFinding.getType());
		String targetUniformPath = typePathMap.get(type);
		if (targetUniformPath == null) {
			getLogger().warn(
					"No uniform path was matched to the C# type: " + type + ". FxCop finding could not be created.");
			return;
		}
		// The path from the type index is passed through resolvePath as well, and may still come
		// back null.
		targetUniformPath = resolvePath(targetUniformPath);
		if (targetUniformPath == null) {
			getLogger().warn("The path matched to the C# type: " + type
					+ " could not be resolved to a uniform path in Melnevo. FxCop finding could not be created.");
			return;
		}
		createFinding(fxCopFinding, targetUniformPath);
	}

	/**
	 * Creates a finding based on given path and file information. The location is used to match a uniform path in
	 * Melnevo and is then used as the finding location.
	 */
	private void createFileLocationFinding(FxCopFinding fxCopFinding) throws StorageException {
		// Joins with a backslash, e.g. path "C:\src" and file "A.cs" give "C:\src\A.cs".
		String fxCopFindingPath = fxCopFinding.getPath().concat("\\").concat(fxCopFinding.getFile());
		String uniformPath = resolvePath(fxCopFindingPath);

		if (uniformPath == null) {
			getLogger().warn("The path: " + fxCopFindingPath
					+ " from the FxCop report could not be resolved to a uniform path in Melnevo."
					+ " FxCop finding could not be created.");
			return;
		}
		createFinding(fxCopFinding, uniformPath);
	}

	/**
	 * Creates a finding with a region location.
	 */
	private void createFinding(FxCopFinding fxCopFinding, String uniformPath) {
		// The region comes from the single reported line number.
		DetachedFinding finding = createDetachedFinding(fxCopFinding.getLineNumber(), uniformPath,
				fxCopFinding.getRuleId(), "FxCop", fxCopFinding.getMessage());

		// Keeps FxCop's own check id and name alongside the rule id on the finding.
		finding.setProperty("Rule ID", fxCopFinding.getCheckId());
		finding.setProperty("Rule name", fxCopFinding.getCheckName());

		addFindingForPath(uniformPath, finding);
	}

	/**
	 * Strips the suffix of the type, e.g. invalid.type+TypeB will become invalid.type
	 */
	private static String stripTypeSuffix(String type) {
		// Cuts at the first '+', so "Ns.Outer+Inner+Deep" becomes "Ns.Outer".
		int cutAfter = type.indexOf("+");
		if (cutAfter != -1) {
			type = type.substring(0, cutAfter);
		}
		return type;
	}

	/** Maps each encountered type to the first uniform path found for it in the type index. */
	private Map<String, String> getTypeUniformPathMap() throws StorageException {
		// The loop below pairs the i-th returned list with the i-th type in the set's iteration
		// order; the set is not changed in between.
		List<List<String>> uniformPathsForTypes = getTypeIndex().getFilesForTypes(allEncounteredTypes);
		Map<String, String> typePathMap = new HashMap<>();

		int i = 0;
		for (String type : allEncounteredTypes) {
			List<String> paths = uniformPathsForTypes.get(i);
			// A type with no files gets no entry, so createTypeFinding later logs a warning and
			// skips its findings.
			if (!paths.isEmpty()) {
				typePathMap.put(type, paths.get(0));
			}
			i++;
		}
		return typePathMap;
	}

	/**
	 * Intermediate representation of an FxCopFinding.
	 */
	private class FxCopFinding {

		/**
		 * Holds one report entry unchanged between parse() and collectFindings(); path and file
		 * may be empty for type-based findings.
		 */
		private final String message;
		private final String path;
		private final String file;
		private final String ruleId;
		private final String type;
		private final int lineNumber;
		private final String checkId;
		private final String checkName;

		public FxCopFinding(String message, String path, String file, String ruleId, String type, int lineNumber,
				String checkId, String checkName) {
			this.message = message;
			this.path = path;
			this.file = file;
			this.ruleId = ruleId;
			this.type = type;
			this.lineNumber = lineNumber;
			this.checkId = checkId;
			this.checkName = checkName;
		}

		public String getType() {
			return type;
		}

		public String getRuleId() {
			return ruleId;
		}

		public String getMessage() {
			return message;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		public String getPath() {
			return path;
		}

		public String getFile() {
			return file;
		}

		public String getCheckId() {
			return checkId;
		}

		public String getCheckName() {
			return checkName;
		}
	}

}
