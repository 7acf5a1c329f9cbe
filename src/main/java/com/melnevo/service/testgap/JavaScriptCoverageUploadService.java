package com.melnevo.service.testgap;

import com.melnevo.index.external.input.DeleteExternalAnalysisResultTrigger;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;
import com.melnevo.service.upload.ExternalReportUploadServiceBase;

import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.Base64DecodedSegment;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Upload service for JavaScript coverage uploads.
 * <p>
 * The covered positions in generated JavaScript files are mapped back to the original source files via the
 * previously uploaded source maps of the given application version.
 */
@ASolmeRioService(id = JavaScriptCoverageUploadService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for uploading coverage information from the JavaScript profiler.")
@ASolmeRioServiceParameterDoc(name = JavaScriptCoverageUploadService.VERSION_PARAMETER_NAME, methods = { EHttpMethod.POST,
		EHttpMethod.DELETE }, required = true, description = "Contains the application version to which the uploaded coverage belongs.")
public class JavaScriptCoverageUploadService extends ExternalReportUploadServiceBase {

	/** The name of the version parameter accepted by this service */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** The name of this service */
	public static final String SERVICE_NAME = "javascript-coverage-upload";

	/**
	 * DELETE schedules the removal of the coverage uploaded at the commit of the version, as the external result
	 * upload service does; other methods upload.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		if (query.getMethod() != EHttpMethod.DELETE) {
			return super.process(query);
		}
		getPermissions().checkExternalAnalysisImport();
		CommitDescriptor commit = resolveArtificialToNormalBranchName(getArtificialCommit(query));
		openGlobalIndex(WorkerIndex.class, null).scheduleExternalJob(
				new JobDescriptor(getServiceInfo().getProjectName(), DeleteExternalAnalysisResultTrigger.class, commit));
		return SUCCESS;
	}

	// The incoming commit uses the artificial branch name. Source maps are stored under the normal
	// branch, so it is resolved back before the index is read.
	@Override
	protected ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit)
			throws ServiceException, StorageException {
		CommitDescriptor resolvedCommit = resolveArtificialToNormalBranchName(commit);
		List<ExternalAnalysisImportInfo> infos = new ArrayList<>();
		try {
			JavaScriptSourceMappingIndex mappingIndex = openProjectIndex(JavaScriptSourceMappingIndex.class,
					HistoryAccessOption.readTimestamp(resolvedCommit.getBranchName(), resolvedCommit.getTimestamp()));
			for (String report : extractReports(query)) {
				// The coverage keeps the timestamp of the artificial commit, while the mappings
				// are read at the resolved commit.
				infos.addAll(parseReport(report, mappingIndex, commit.getTimestamp()));
			}
		} catch (StorageException e) {
			// Every storage failure here is reported as a failed precondition with the most likely
			// cause, which is a missing analysis configuration.
			throw new PreconditionFailedException("Upload failed. Probably Profiler Test Coverage is not enabled in the"
					+ " analysis configuration for project " + getServiceInfo().getProjectName() + ".", e);
		}
		return new ExternalAnalysisImportInfos(infos);
	}

	@Override
	protected ExternalAnalysisSessionInfo createSession(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException {
		// Passes true as the extra flag to the base session creation. All other behaviour is
		// inherited.
		return super.createSession(query, sessionIndex, true);
	}

	@Override
	protected CommitDescriptor getArtificialCommit(HttpQuery query) throws ServiceException, StorageException {
		// The version index is opened before the version parameter is required, so a storage
		// failure here comes ahead of the missing-parameter check.
		JavaScriptSourceMapVersionIndex versionIndex = openProjectIndex(JavaScriptSourceMapVersionIndex.class, null);
		query.requireParameter(VERSION_PARAMETER_NAME);
		String version = query.getStringParameter(VERSION_PARAMETER_NAME);
		CommitDescriptor versionCommitDescriptor = versionIndex.getValue(version);

		if (versionCommitDescriptor == null) {
			throw new BadRequestException("The given progam version is not known to Melnevo: " + version);
		}
		// Coverage for a version is attributed to the commit its source maps were uploaded with,
		// mapped to the artificial branch.
		return resolveNormalToArtificialBranchName(versionCommitDescriptor);
	}

	/**
	 * Parses the given coverage report. Returns List of {@link ExternalAnalysisImportInfo} from javascript coverage report.
	 * 
	 * @param report
	 *            The report. The first line holds the application version after a '=', the second line the name
	 *            of the generated js file. Every further line either ends with ".js" or contains a generated line
	 *            number followed by comma separated column numbers.
	 * @param mappingIndex
	 *            The index containing the source maps.
	 * @param timestamp
	 *            The timestamp of the created coverage infos.
	 */
	public static List<ExternalAnalysisImportInfo> parseReport(String report, JavaScriptSourceMappingIndex mappingIndex,
			long timestamp) throws InternalServiceException {
		try {
			String[] reportLines = StringUtils.splitLines(report);
			// The version is the text after the first '=' on line one. For example, "version =
			// 1.2" gives "1.2". A report with fewer than two lines, or with no '=' on line one,
			// fails with an array index exception, not a SolmeRioException.
			String appVersion = reportLines[0].split("=")[1].trim();
			String generatedFileName = reportLines[1].trim();
			JavaScriptSourceMap generatedSourceMap = getSourceMapFromIndex(mappingIndex, appVersion,
					generatedFileName);
			List<List<Base64DecodedSegment>> decodedSourceMap = generatedSourceMap.getDecodedMapping();
			Set<Base64DecodedSegment> matchedOriginalPositions = new HashSet<>();
			ListMap<String, Base64DecodedSegment> matches = new ListMap<>(); // <fileName, matched positions in that file>
			for (int i = 2; i < reportLines.length; i++) {
				// A line ending in ".js" starts a new file section. The positions collected so far
				// are grouped using the current map before the set is cleared.
				if (reportLines[i].trim().endsWith(".js")) { // The entry is a file
					collectMatches(matchedOriginalPositions, generatedSourceMap, matches);
					matchedOriginalPositions.clear();
					// This reloads the map by the name on this line, so each section is resolved
					// against its own file's map.
					generatedSourceMap = getSourceMapFromIndex(mappingIndex, appVersion, reportLines[i].trim());
					decodedSourceMap = generatedSourceMap.getDecodedMapping();
				} else {
					getMatchedOriginalPositionsForCoverageLine(reportLines[i], decodedSourceMap,
							matchedOriginalPositions);
				}
			}
			// The last section has no following ".js" line, so its positions are collected here.
			collectMatches(matchedOriginalPositions, generatedSourceMap, matches);
			
			// Original files reached from several sections share one list in the map, so each file
			// yields a single import info.
			return createCoverageInfoForMatchedPositions(matches, timestamp);
		} catch (SolmeRioException e) {
			throw new InternalServiceException("Could not parse uploaded report", e);
		}
	}

	// A missing map is reported as an internal error, which parseReport does not catch, so the
	// whole upload fails.
	private static JavaScriptSourceMap getSourceMapFromIndex(JavaScriptSourceMappingIndex mappingIndex, String appVersion,
			String generatedFileName) throws InternalServiceException, StorageException {
		JavaScriptSourceMap generatedSourceMap = mappingIndex.getSourceMap(appVersion, generatedFileName);
		if (generatedSourceMap == null) {
			throw new InternalServiceException(
					"Source map for version: " + appVersion + " and generated file: " + generatedFileName + " does not exist.");
		}
		return generatedSourceMap;
	}

	// The line has the form "line,col,col,...", for example "12, 4, 17". Each column is mapped to
	// its original position. The set discards duplicate segments.
	private static void getMatchedOriginalPositionsForCoverageLine(String coverageReportLine, List<List<Base64DecodedSegment>> decodedSourceMap,
			Set<Base64DecodedSegment> matchedOriginalPositions) {
		String[] coverageInfo = coverageReportLine.split(",");
		try {
			int generatedLineNumber = Integer.parseInt(coverageInfo[0].trim());
			for (int i = 1; i < coverageInfo.length; i++) {
				Base64DecodedSegment matchedPosition = JavaScriptSourceMapUtils.getOriginalPositionFor(generatedLineNumber,
						Integer.parseInt(coverageInfo[i].trim()), decodedSourceMap);
				if (matchedPosition == null) {
					// No original position found, so the remaining columns of this line are skipped
					break;
				}
				matchedOriginalPositions.add(matchedPosition);
			}
		} catch (NumberFormatException e) {
			// This rethrows with the offending line in the message. The exception stays unchecked
			// and is not wrapped into a service exception.
			throw new NumberFormatException(
					"Couldn't parse the line numbers provided in the coverage report in the following line: "
							+ coverageReportLine + "\n Please check that the coverage report is in the correct format.");
		}

	}

	private static void collectMatches(Set<Base64DecodedSegment> matchedOriginalPositions,
			JavaScriptSourceMap generatedSourceMap, ListMap<String, Base64DecodedSegment> matches) {
		// Segments are grouped by the source file name at their original file index in this map's
		// sources list. The map must belong to the same section the positions came from.
		Map<String, List<Base64DecodedSegment>> fileSourceToMatchedPositionsMap = matchedOriginalPositions.stream()
				.collect(Collectors.groupingBy(
						seg -> generatedSourceMap.getSources().get(seg.getOriginalFileIndex())));
		fileSourceToMatchedPositionsMap.forEach((key, value) -> matches.addAll(key, value));
	}

	private static List<ExternalAnalysisImportInfo> createCoverageInfoForMatchedPositions(ListMap<String, Base64DecodedSegment> matches,
			long timestamp) {
		return CollectionUtils.map(matches.getKeys(), key -> createImportInfo(timestamp, key, matches.getCollection(key)));
	}

	/**
	 * Creates {@link ExternalAnalysisImportInfo} for given uniform path. The original line of each segment in the
	 * list is marked as fully covered.
	 */
	private static ExternalAnalysisImportInfo createImportInfo(long timestamp, String uniformPath,
			List<Base64DecodedSegment> list) {
		// Coverage is recorded only as fully covered lines. No line is ever marked as uncovered.
		LineCoverageInfo coverageInfo = new LineCoverageInfo(timestamp, false);
		for (Base64DecodedSegment seg : list) {
			// Source map lines are zero-based and coverage lines are one-based, so segment line 0
			// becomes line 1.
			coverageInfo.addLineCoverage(seg.getOriginalLineNumber() + 1, ELineCoverage.FULLY_COVERED);
		}
		return ExternalAnalysisImportInfo.createInfoForCoverage(uniformPath, coverageInfo);
	}

}
