/*
 * Imports uploaded external analysis reports into the session that the base class opened for the
 * given commit. The format parameter picks an EReportFormat, whose new parser is set up with path
 * lookup and type indexes and then checked against the project's analysis profile. Only after that
 * are the multipart reports read and fed one after another into that single parser. The parser
 * then builds the import infos once, using the token content index. An unknown format becomes a
 * bad request, and a parser failure becomes an internal service error.
 */
package com.melnevo.service.upload;

import com.melnevo.service.upload.parser.IReportParser;
import com.melnevo.service.upload.parser.ReportParserException;
import com.melnevo.service.upload.parser.TestReportParserBase;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Service for importing external analysis reports in one of the formats of {@link EReportFormat}.
 */
@ASolmeRioService(id = "external-report", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for importing external analysis results.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = ExternalReportUploadService.FORMAT_PARAMETER_NAME, required = true, description = "The format of the uploaded report. Supported formats are documented in EReportFormat."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = ExternalReportUploadService.PATH_PREFIX_PARAMETER_NAME, required = false, description = "The path prefix for the uploaded test artifacts.") })
public class ExternalReportUploadService extends ExternalReportUploadServiceBase {

	/** The query parameter used to define the type of report which is uploaded. */
	public static final String FORMAT_PARAMETER_NAME = "format";

	/** The path prefix for the uploaded test artifacts. */
	public static final String PATH_PREFIX_PARAMETER_NAME = "path-prefix";

	@Override
	protected ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit)
			throws ServiceException, StorageException {
		// All three indexes are opened with the same history option taken from the upload commit,
		// so paths, types and content are resolved against one consistent state.
		HistoryAccessOption defaultBranchAccessOption = getAccessOptionForDefaultBranch(commit);
		PathLookupIndex lookupIndex = openProjectIndex(PathLookupIndex.class, defaultBranchAccessOption);
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content",
				defaultBranchAccessOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, defaultBranchAccessOption);

		// The parser is created and its preconditions checked before extractReports runs, so an
		// unsupported format or a disabled analysis is reported without reading the uploaded
		// reports.
		IReportParser reportParser = getReportParser(query, lookupIndex, typeIndex);
		checkParserPreconditions(reportParser);

		try {
			// Every report goes into the same parser instance, which collects results across
			// calls. extractReports throws BadRequestException when no report part was sent.
			for (String report : extractReports(query)) {
				reportParser.parse(report);
			}

			// Infos are built only once, after all reports are parsed, so several uploaded reports
			// combine into one result.
			return reportParser.getInfos(contentIndex);
		} catch (ReportParserException e) {
			// A ReportParserException from parse or from getInfos is rethrown as an internal error
			// that carries the parser's message.
			throw new InternalServiceException("Could not parse report: " + e.getMessage(), e);
		}
	}

	/** Checks that all requirements the parser has are fulfilled. */
	private void checkParserPreconditions(IReportParser reportParser)
			throws StorageException, PreconditionFailedException {
		// Reads the project's embedded analysis profile so the parser can reject the upload based
		// on which analyses and tools are enabled for this project.
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedProfile();

		reportParser.checkEnabledAnalysesAndTools(analysisProfile, getServiceInfo().getProjectName());
	}

	/** Returns the report parser defined via the http query. */
	private IReportParser getReportParser(HttpQuery query, PathLookupIndex pathLookupIndex, TypeIndex typeIndex)
			throws BadRequestException {
		query.requireParameter(FORMAT_PARAMETER_NAME);
		String uploadFormatString = query.getStringParameter(FORMAT_PARAMETER_NAME);
		// The name is matched ignoring case, so "jacoco" and "JACOCO" both select JACOCO. Any
		// other name gives null and leads to the bad request below.
		EReportFormat uploadFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class, uploadFormatString);
		if (uploadFormat == null) {
			throw new BadRequestException("Upload format is not supported: " + uploadFormatString);
		}

		// createParser instantiates the parser class anew, so each request gets its own parser and
		// no parsed state is carried over between uploads.
		IReportParser reportParser = uploadFormat.createParser();
		reportParser.init(getLogger(), pathLookupIndex, typeIndex);

		// Only test report parsers accept the optional path-prefix parameter. For other formats it
		// is ignored, and when it is absent no prefix is set.
		if (reportParser instanceof TestReportParserBase) {
			String pathPrefix = query.getStringParameter(PATH_PREFIX_PARAMETER_NAME);
			if (pathPrefix != null) {
				((TestReportParserBase) reportParser).setPathPrefix(pathPrefix);
			}
		}
		return reportParser;
	}

}
