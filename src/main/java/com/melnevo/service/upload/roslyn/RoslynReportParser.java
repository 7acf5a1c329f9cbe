/*
 * Imports a Roslyn JSON report as findings, one finding per result location whose file path can be
 * resolved. parse deserializes the report and creates a fresh manager provider; collectFindings
 * must run after it and walks every run and result. For each result the provider supplies the
 * manager that names the rule, groups it and gives its category. Each location's line and column
 * pair is turned into raw character offsets in the stored file text. Results with unknown rules,
 * no locations or unresolvable paths are skipped with a log message or silently, rather than
 * aborting the import.
 */
package com.melnevo.service.upload.roslyn;

import com.melnevo.index.configuration.tools.message.IMessageManager;
import com.melnevo.index.upload.roslyn.data.RoslynAnalysisToolRun;
import com.melnevo.index.upload.roslyn.data.RoslynLocation;
import com.melnevo.index.upload.roslyn.data.RoslynPhysicalLocation;
import com.melnevo.index.upload.roslyn.data.RoslynReport;
import com.melnevo.index.upload.roslyn.data.RoslynResult;
import com.melnevo.index.upload.roslyn.data.RoslynTextRegion;
import com.melnevo.service.upload.base.FindingCollectingReportParserBase;
import com.melnevo.service.upload.parser.ReportParserException;

import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.TextElementUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Imports Roslyn reports.
 */
public class RoslynReportParser extends FindingCollectingReportParserBase {

	/** Report parsed from JSON. */
	private RoslynReport roslynReport;
	/** Provider for message managers. */
	private RoslynMessageManagerProvider messageManagerProvider;

	/** {@inheritDoc} */
	@Override
	public void parse(String report) throws ReportParserException {
		try {
			// Created here rather than in a constructor because it needs the parser's logger; it
			// keeps logging to that logger while findings are collected.
			messageManagerProvider = new RoslynMessageManagerProvider(getLogger());
			roslynReport = JsonUtils.deserializeFromJSON(report, RoslynReport.class);
		} catch (ProjectConfigurationException exception) {
			// Configuration and JSON failures are both rewrapped, with distinct messages, as the
			// single exception type parse is allowed to throw.
			throw new ReportParserException(
					"Problem occured when configuring message manager provider: " + exception.getMessage(), exception);
		} catch (SolmeRioException exception) {
			throw new ReportParserException("Error when parsing report JSON: " + exception.getMessage(), exception);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void collectFindings() throws StorageException {
		// Fails when parse has not set the report, which enforces the parse-then-collect order.
		CCSMAssert.isNotNull(roslynReport);

		List<RoslynAnalysisToolRun> runs = roslynReport.getRuns();
		// A report without a runs array yields no findings and only a warning.
		if (runs == null) {
			getLogger().warn("Report has no runs to import.");
			return;
		}

		for (RoslynAnalysisToolRun run : roslynReport.getRuns()) {
			addFindings(run);
		}
	}

	/** Adds a finding for each result in the given run. */
	private void addFindings(RoslynAnalysisToolRun run) throws StorageException {
		for (RoslynResult result : run.getResults()) {
			String ruleId = result.getRuleId();

			IMessageManager messageManager = null;
			try {
				// Each result is looked up on its own, so a configuration error for one rule only
				// skips that result.
				messageManager = messageManagerProvider.getMessageManger(ruleId);
			} catch (ProjectConfigurationException e) {
				getLogger().error(e);
				continue;
			}

			// A rule that neither a prefix manager nor the external Roslyn manager knows produces
			// no finding.
			if (messageManager == null) {
				getLogger().warn("Rule id '" + ruleId + "' from Roslyn analysis tool '" + run.getTool().getName()
						+ "' unknown.");
				continue;
			}

			List<RoslynLocation> locations = result.getLocations();
			// A null list is skipped with a warning; an empty list silently produces no findings.
			if (locations == null) {
				getLogger().warn("Encountered rule with id '" + ruleId + "' without a corresponding code location.");
				continue;
			}

			for (RoslynLocation location : result.getLocations()) {
				// One result with several locations yields several separate findings that share
				// the rule and message.
				addFinding(messageManager, result, location);
			}
		}
	}

	/**
	 * Adds a finding for the given result at the given location if the path was
	 * resolvable.
	 */
	private void addFinding(IMessageManager messageManager, RoslynResult result, RoslynLocation reportLocation)
			throws StorageException {
		String pathFromReport = reportLocation.getResultLocation().getFullUri();
		String pathInMelnevo = resolvePath(pathFromReport);
		// Files that cannot be mapped to a project path are dropped without a log message.
		if (pathInMelnevo == null) {
			return;
		}

		String ruleId = result.getRuleId();
		// The rule's group, category and readable name all come from the manager chosen for this
		// result.
		DetachedFinding finding = createFindingWithLocation(ruleId, messageManager.getFindingsGroupNameFor(ruleId),
				messageManager.getFindingCategoryName(), result.getMessage(), createTextRegionLocation(pathInMelnevo,
						reportLocation.getResultLocation()));
		finding.setProperty("Rule name", messageManager.getReadableNameFor(ruleId));

		addFindingForPath(pathInMelnevo, finding);
	}

	/** Creates a {@link TextRegionLocation} for the given location. */
	private TextRegionLocation createTextRegionLocation(String pathInMelnevo, RoslynPhysicalLocation location)
			throws StorageException {
		RoslynTextRegion textRegion = location.getRegion();
		// Start and end both use 1-based line and column values from the report.
		int rawStartOffset = getRawOffsetInMelnevo(pathInMelnevo, textRegion.getStartLine(),
				textRegion.getStartColumn());
		int rawEndOffset = getRawOffsetInMelnevo(pathInMelnevo, textRegion.getEndLine(), textRegion.getEndColumn());

		// The uniform and the displayed path are the same resolved path; the line numbers are
		// passed on unchanged next to the computed offsets.
		return new TextRegionLocation(pathInMelnevo, pathInMelnevo, rawStartOffset, rawEndOffset,
				textRegion.getStartLine(), textRegion.getEndLine());
	}

	/**
	 * Finds the raw offset in the file at the given {@code pathInMelnevo} based
	 * on the uploaded lineNumber (indexed starting from {@code 1}) and columnInLine
	 * (indexed starting from {@code 1}). The tab size of files in the analyzed
	 * project is assumed to be {@code 1}.
	 */
	private int getRawOffsetInMelnevo(String pathInMelnevo, int lineNumber, int columnInLine)
			throws StorageException {
		TokenElementInfo info = getTokenElementInfo(pathInMelnevo);
		return TextElementUtils.lineToOffset(info.getText(), lineNumber) + columnInLine - 1;
	}
}
