package com.melnevo.service.upload.parser;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A parser for one external report format. One instance handles one upload: it is initialized, parses one or more
 * reports and then converts everything parsed into import infos.
 */
public interface IReportParser {

	/** Initializes the parser with the logger and the indexes used to resolve paths and types of the report. */
	void init(ILogger logger, PathLookupIndex pathLookupIndex, TypeIndex typeIndex);

	/** Parses the given report and keeps its data until {@link #getInfos(TokenElementIndex)} is called. */
	void parse(String report) throws ReportParserException;

	/** Returns the import infos for all reports parsed so far, using the content index for file contents. */
	ExternalAnalysisImportInfos getInfos(TokenElementIndex contentIndex) throws StorageException, ReportParserException;

	/**
	 * Checks that the analysis profile of the project enables what the imported data needs.
	 * 
	 * @throws PreconditionFailedException
	 *             if the upload cannot be used by the project.
	 */
	void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException;
}
