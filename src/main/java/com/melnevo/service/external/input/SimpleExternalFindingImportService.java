/*
 * Implements the add-external-findings service by turning a JSON array of per-file finding data
 * into import infos for the session-based import base. Every entry is validated before any lookup.
 * Each file path is then resolved through the PathLookupIndex at the branch and timestamp of the
 * session's artificial commit, and files without a unique match are dropped. Each finding gets the
 * most precise location its fields allow, and its message is cut to 2000 characters. All findings
 * are filed under the category of the custom analysis tool.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for insertion of external findings. Findings for paths that cannot be
 * mapped to a unique path are skipped.
 */
@ASolmeRioService(id = "add-external-findings", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for importing external findings. To use this service, a client first obtains a session ID by using the GET method. Next the client uploads one or more results using the PUT method. Finally, the session is closed using the POST method. To delete/abort a pending session, use DELETE. Alternatively, the skip-session parameter can be used, "
		+ "to achieve all of this in one step.")
public class SimpleExternalFindingImportService extends SessionBasedExternalResultsImportServiceBase {

	/** Maximum length of finding messages */
	private static final int FINDING_MESSAGE_LENGTH_THRESHOLD = 2000;

	/**
	 * Validation runs over the whole array first, so one invalid entry rejects the request before
	 * any path lookup or finding is built.
	 */
	@Override
	protected ExternalAnalysisImportInfos getImportInfos(HttpQuery query) throws ServiceException, StorageException {

		ExternalFindingFileData[] findingData = parseObjectFromHttp(query, ExternalFindingFileData[].class);
		validateData(findingData);
		List<ExternalAnalysisImportInfo> infos = new ArrayList<>();

		// The lookup index is read at the artificial commit's timestamp, but on the branch name
		// that resolveArtificialToNormalBranchName returns for it.
		CommitDescriptor commit = resolveArtificialToNormalBranchName(getArtificialCommit(query));
		PathLookupIndex lookupIndex = openProjectIndex(PathLookupIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));

		ExternalAnalysisToolMessageManager messageManger;
		try {
			// The CUSTOM tool's manager supplies the category name for every finding; a
			// configuration failure here becomes an InternalServiceException for the whole
			// request.
			messageManger = ExternalAnalysisToolMessageManager.getInstance(EAnalysisTool.CUSTOM);
		} catch (ProjectConfigurationException e) {
			throw new InternalServiceException("Could not get custom findings manager.", e);
		}

		for (ExternalFindingFileData externalFindingFileData : findingData) {
			String path = lookupPath(lookupIndex, externalFindingFileData.getPath(), getLogger());
			// Files whose path has no unique match are skipped after lookupPath has logged a
			// warning, so the import can silently contain fewer files than were sent.
			if (path != null) {
				List<DetachedFinding> findings = getFindings(messageManger, externalFindingFileData, path);

				infos.add(new ExternalAnalysisImportInfo(path, externalFindingFileData.getContent(), findings, null,
						null, null, null));
			}
		}
		return new ExternalAnalysisImportInfos(infos);
	}

	/** Parse the findings from the passed data */
	public List<DetachedFinding> getFindings(ExternalAnalysisToolMessageManager messageManger,
			ExternalFindingFileData externalFindingFileData, String path) throws BadRequestException {
		List<DetachedFinding> findings = new ArrayList<>();
		// Null entries in a file's finding list are logged and skipped rather than rejected, so
		// the rest of that file's findings are still imported.
		for (ExternalFindingData externalFindingData : externalFindingFileData.getFindings()) {
			if (externalFindingData != null) {
				findings.add(createFinding(path, externalFindingData, messageManger));
			} else {
				getLogger().warn("Unexpected external finding null.");
			}
		}
		return findings;
	}

	/**
	 * Validates all data sets
	 */
	private static void validateData(ExternalFindingFileData[] findingData) throws BadRequestException {

		for (ExternalFindingFileData data : findingData) {
			data.validate();
		}
	}

	/** Creates a finding based on the given info */
	private static DetachedFinding createFinding(String path, ExternalFindingData externalFindingData,
			ExternalAnalysisToolMessageManager messageManger) throws BadRequestException {
		// A finding without a type ID or message rejects the whole request with
		// BadRequestException, not just this finding.
		checkTypeIdAndMessagePresent(externalFindingData);

		ElementLocation location;
		// Location precedence: both offsets, then start line, then identifier, then the whole
		// file. If only one of the two offsets is present, the code falls through to the
		// line-based branch.
		if (externalFindingData.getEndOffset() != null && externalFindingData.getStartOffset() != null) {
			location = new TextRegionLocation(path, path, externalFindingData.getStartOffset(),
					externalFindingData.getEndOffset(), handleNull(externalFindingData.getStartLine()),
					handleNull(externalFindingData.getEndLine()));
		} else if (externalFindingData.getStartLine() != null) {
			Integer endLine = externalFindingData.getEndLine();
			if (endLine == null) {
				endLine = externalFindingData.getStartLine();
			}
			location = new TextRegionLocation(path, path, -1, -1, externalFindingData.getStartLine(), endLine);
		} else if (!StringUtils.isEmpty(externalFindingData.getIdentifier())) {
			location = new QualifiedNameLocation(externalFindingData.getIdentifier(), path, path);
		} else {
			location = new ElementLocation(path, path);
		}

		return createFinding(externalFindingData, location, messageManger);
	}

	/** Creates the actual DetachedFinding */
	public static DetachedFinding createFinding(ExternalFindingData externalFindingData, ElementLocation location,
			ExternalAnalysisToolMessageManager messageManger) {
		// The message must be non-null here; the private overload ensures this through
		// checkTypeIdAndMessagePresent, but direct callers of this public method do not get that
		// check. A 2500-character message is cut to its first 2000 characters, while a
		// 30-character one stays unchanged.
		String message = externalFindingData.getMessage().substring(0,
				Math.min(externalFindingData.getMessage().length(), FINDING_MESSAGE_LENGTH_THRESHOLD));
		return new DetachedFinding(externalFindingData.getFindingTypeId(), messageManger.getFindingCategoryName(),
				message, location, externalFindingData.getAssessment());
	}

	/** Throws an exception if fields of the finding data object are empty */
	private static void checkTypeIdAndMessagePresent(ExternalFindingData externalFindingData)
			throws BadRequestException {
		// Both the type ID and the message must be non-empty for the finding to pass.
		if (!StringUtils.isEmpty(externalFindingData.getFindingTypeId())
				&& !StringUtils.isEmpty(externalFindingData.getMessage())) {
			return;
		}
		throw new BadRequestException("Finding data is not complete: " + externalFindingData);
	}

	/** Converts null values to 0 */
	private static int handleNull(Integer line) {
		// Used only for the line numbers of offset-based regions, where an absent line is stored
		// as 0.
		if (line == null) {
			return 0;
		}
		return line;
	}

}
