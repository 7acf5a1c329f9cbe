package com.melnevo.service.upload.parser;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the report parsers: keeps the logger and indexes given on initialization, resolves the paths of the
 * report to uniform paths and converts the parsed data once the content index is known.
 */
public abstract class ReportParserBase implements IReportParser {

	/** Name of the finding property holding the rule id of the tool. */
	private static final String RULE_ID_PROPERTY = "Rule ID";

	/** The logger. */
	private ILogger logger;

	/** Index used to map paths of the report to uniform paths. */
	private PathLookupIndex pathLookupIndex;

	/** Index of the types declared in the project. */
	private TypeIndex typeIndex;

	/** The content index, available during {@link #convertToImportInfos()}. */
	private TokenElementIndex contentIndex;

	/** {@inheritDoc} */
	@Override
	public void init(ILogger logger, PathLookupIndex pathLookupIndex, TypeIndex typeIndex) {
		// Must be called before resolvePath, which uses the path index and logger stored here.
		this.logger = logger;
		this.pathLookupIndex = pathLookupIndex;
		this.typeIndex = typeIndex;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisImportInfos getInfos(TokenElementIndex contentIndex) throws StorageException {
		// Set before the conversion, because getTokenElementInfo reads it; before getInfos it is
		// null.
		this.contentIndex = contentIndex;
		return convertToImportInfos();
	}

	/** {@inheritDoc}. By default, uploads need nothing enabled. */
	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		// nothing required by default
	}

	/** Converts the data of all parsed reports into import infos. */
	protected abstract ExternalAnalysisImportInfos convertToImportInfos() throws StorageException;

	/** Throws if the given tool is not enabled in the analysis profile of the project. */
	protected void checkEnabledAnalysisTool(EAnalysisTool tool, AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		// The upload is rejected when the tool is not part of the profile's tool set.
		if (!analysisProfile.getTools().contains(tool)) {
			throw new PreconditionFailedException("Upload failed. The analysis tool " + tool.getName()
					+ " is not enabled in the analysis configuration for project: " + projectName + ".");
		}
	}

	/** Returns the logger. */
	protected ILogger getLogger() {
		return logger;
	}

	/** Returns the type index of the project. */
	protected TypeIndex getTypeIndex() {
		return typeIndex;
	}

	/**
	 * Resolves a path as written in the report (absolute or relative, with slashes or backslashes) to the best
	 * matching uniform path of the project. Returns null (and logs) if none matches.
	 */
	protected String resolvePath(String pathInReport) throws StorageException {
		// Null or empty paths return null without a lookup.
		if (StringUtils.isEmpty(pathInReport)) {
			return null;
		}
		String path = pathInReport.trim().replace('\\', '/');
		path = StringUtils.stripPrefix(path, "file://");
		return pathLookupIndex.lookupBestMatchForPath(path, logger);
	}

	/** Returns the token element info of the given uniform path or null if it is not in the project. */
	protected TokenElementInfo getTokenElementInfo(String uniformPath) throws StorageException {
		// Works only after getInfos has set the content index.
		return contentIndex.getValue(uniformPath);
	}

	/** Creates a finding of the given group and category at the location and records the rule id. */
	protected DetachedFinding createFindingWithLocation(String ruleId, String groupName, String categoryName,
			String message, ElementLocation location) {
		DetachedFinding finding = new DetachedFinding(groupName, categoryName, message, location);
		// The tool's rule id is kept as the finding property "Rule ID".
		finding.setProperty(RULE_ID_PROPERTY, ruleId);
		return finding;
	}
}
