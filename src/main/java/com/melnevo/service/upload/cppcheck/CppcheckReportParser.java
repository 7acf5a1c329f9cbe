package com.melnevo.service.upload.cppcheck;

import com.melnevo.index.configuration.tools.message.CppcheckMessageManager;
import com.melnevo.index.upload.cppcheck.data.CppcheckError;
import com.melnevo.index.upload.cppcheck.data.CppcheckLocation;
import com.melnevo.index.upload.cppcheck.data.CppcheckResults;
import com.melnevo.service.upload.base.FindingCollectingReportParserBase;
import com.melnevo.service.upload.parser.ReportParserException;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.TextElementUtils;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Parses violation reports in the Cppcheck violation format.
 */
public class CppcheckReportParser extends FindingCollectingReportParserBase {

	private CppcheckResults results;
	private CppcheckMessageManager messageManager;

	/**
	 * Parsing only deserializes the report and fetches the message manager. Findings are built
	 * later in collectFindings, which relies on both fields having been set here.
	 */
	@Override
	public void parse(String report) throws ReportParserException {
		try {
			results = XmlSerializationUtils.deserializeFromXML(report, CppcheckResults.class);
			messageManager = CppcheckMessageManager.getInstance();
		} catch (IOException e) {
			throw new ReportParserException("Error when parsing report.", e);
		} catch (ProjectConfigurationException e) {
			throw new ReportParserException("Problem occured when configuring message manager: " + e.getMessage(), e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		// collectFindings must run after a successful parse, because before that results is null.
		CCSMAssert.isNotNull(results);
		for (CppcheckError error : results.getErrors()) {
			addFindingFor(error);
		}
	}

	/** Adds a finding for the given error to the collection. */
	private void addFindingFor(CppcheckError error) throws StorageException {
		CppcheckLocation primaryLocation = error.getPrimaryLocation();
		// An error without a primary location cannot be placed in a file, so it is logged and
		// skipped.
		if (primaryLocation == null) {
			getLogger().warn("No location provided for Cppcheck error with id '" + error.getId() + "'.");
			return;
		}

		String pathInMelnevo = resolvePath(primaryLocation.getFile());
		String ruleId = error.getId();

		// A path that resolvePath cannot map is skipped silently, while an unknown rule is logged.
		if (pathInMelnevo == null) {
			return;
		}
		if (!messageManager.hasRule(ruleId)) {
			getLogger().warn("Unknown rule with id '" + ruleId + "' in uploaded Cppcheck report.");
			return;
		}

		addFindingForPath(pathInMelnevo,
				createFinding(ruleId, error.getMessage(), pathInMelnevo, primaryLocation,
						error.getSecondaryLocations()));
	}

	/**
	 * Creates a finding with the given parameters and primary and secondary locations.
	 * 
	 * @param ruleId
	 *            the id of the rule the finding is for.
	 * @param message
	 *            the message of the finding.
	 * @param pathInMelnevo
	 *            the path to the file the finding belongs to, in the syntax of Melnevo.
	 * @param primaryLocation
	 *            the Cppcheck location representing the primary location of the finding.
	 * @param secondaryLocations
	 *            a list of Cppcheck locations representing the secondary locations of the finding.
	 * 
	 * @return a {@link DetachedFinding} object representing the given finding.
	 */
	public DetachedFinding createFinding(String ruleId, String message, String pathInMelnevo,
			CppcheckLocation primaryLocation, List<CppcheckLocation> secondaryLocations) throws StorageException {
		DetachedFinding finding = createFindingWithLocation(ruleId, messageManager.getFindingsGroupNameFor(ruleId),
				messageManager.getFindingCategoryName(), message,
				createTextRegionLocation(pathInMelnevo, primaryLocation));
		// Secondary locations whose file does not resolve are dropped one by one, and the finding
		// is still kept.
		for (CppcheckLocation secondaryLocation : secondaryLocations) {
			String secondaryFileInMelnevo = resolvePath(secondaryLocation.getFile());
			if (secondaryFileInMelnevo == null) {
				continue;
			}
			finding.addSecondaryLocation(createTextRegionLocation(secondaryFileInMelnevo, secondaryLocation));
		}
		return finding;
	}

	/**
	 * Creates a new {@link TextRegionLocation} using the given path and {@link CppcheckLocation}
	 */
	private TextRegionLocation createTextRegionLocation(String pathInMelnevo, CppcheckLocation location)
			throws StorageException {
		// The region covers the whole reported line. It runs from the offset where that line
		// starts to one before the offset where the next line starts. For example, if line 3
		// starts at offset 20 and line 4 at offset 35, the region is 20 to 34.
		int line = location.getLine();
		String elementText = getTokenElementInfo(pathInMelnevo).getText();
		int rawStartOffset = TextElementUtils.lineToOffset(elementText, line);
		int rawEndOffset = TextElementUtils.lineToOffset(elementText, line + 1) - 1;
		return new TextRegionLocation(pathInMelnevo, pathInMelnevo, rawStartOffset, rawEndOffset, line, line);
	}

}
