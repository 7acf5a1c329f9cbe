/*
 * Turns .NET ephemeral profiler traces into line coverage by overriding hooks of
 * ExternalReportUploadServiceBase. The commit comes from the version parameter, looked up in the
 * version index, rather than from a timestamp parameter. Executed methods from all report parts
 * are collected into one set, with mscorlib and System assemblies dropped during parsing. Each
 * method is mapped to a source location through the method mapping index read at the version's
 * timestamp. Methods with no mapping are logged as a warning and dropped. The locations are
 * grouped by file, and every line of each method's region is marked partially covered.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.service.upload.ExternalReportUploadServiceBase;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.galriro.solmerio.engine.testgap.scope.traces.dotnet.DotNetTraceUtils;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for importing coverage information from the .NET ephemeral profiler
 * (profiles only on the method level).
 */
@ASolmeRioService(id = DotNetEphemeralTraceUploadService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for importing coverage information from the .NET " +
		"ephemeral profiler (profiles only on the method level).")
@ASolmeRioServiceParameterDoc(name = DotNetEphemeralTraceUploadService.VERSION_PARAMETER_NAME, required = true, methods = EHttpMethod.POST, description = "Contains the program version for which the coverage was recorded.")
public class DotNetEphemeralTraceUploadService extends ExternalReportUploadServiceBase {

	/** Name of assembly that is not analyzed. */
	private static final String SYSTEM_ASSEMBLY_NAME = "System";

	/** Name of assembly that is not analyzed. */
	private static final String SYSTEM_ASSEMBLY_PREFIX = SYSTEM_ASSEMBLY_NAME + ".";

	/** Name of assemlby that is not analyzed. */
	private static final String MSCORLIB_ASSEMBLY_NAME = "mscorlib";

	/** Service name */
	public static final String SERVICE_NAME = "dotnet-ephemeral-trace-upload";

	/** Name of the version parameter */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit)
			throws ServiceException, StorageException {
		// A set removes methods that appear in more than one uploaded report.
		Set<ProfilerIdFeature> features = new HashSet<>();

		for (LazyMultiPartContent part : query.getMultiPartData("report")) {
			features.addAll(parseReport(part));
		}
		// The mapping index is read at the resolved branch and timestamp, so features are mapped
		// with the mappings uploaded for that program version.
		CommitDescriptor resolvedCommit = resolveArtificialToNormalBranchName(commit);
		DotNetMethodMappingIndex mappingIndex = openProjectIndex(DotNetMethodMappingIndex.class,
				HistoryAccessOption.readTimestamp(resolvedCommit.getBranchName(), resolvedCommit.getTimestamp()));
		// The set is copied into a list because createImportInfos pairs features and locations by
		// position.
		return createImportInfos(new ArrayList<>(features), mappingIndex, resolvedCommit.getTimestamp());
	}

	/** {@inheritDoc} */
	@Override
	protected CommitDescriptor getArtificialCommit(HttpQuery query) throws ServiceException, StorageException {
		// The version index is opened before the parameter check, so a missing version parameter
		// is only reported after the index opens.
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		query.requireParameter(VERSION_PARAMETER_NAME);

		String version = query.getStringParameter(VERSION_PARAMETER_NAME);
		// The timestamp is the one stored for this version in the version index. An unknown
		// version ends the request as a bad request.
		Long timestamp = versionIndex.getValue(version);
		if (timestamp == null) {
			throw new BadRequestException("The given progam version is not known to Melnevo: " + version);
		}
		// The branch name is an artificial placeholder, which parseReports resolves to a real
		// branch through resolveArtificialToNormalBranchName.
		return new CommitDescriptor("##ext-main-branch##", timestamp);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean getShouldAjust(HttpQuery query) {
		// Returns true for every query, whatever its parameters.
		return true;
	}

	/**
	 * Reads the given uploaded report.
	 */
	private List<ProfilerIdFeature> parseReport(LazyMultiPartContent part) throws InternalServiceException {
		try (InputStream stream = part.asStream()) {
			// The whole trace is read into memory as one UTF-8 string before it is parsed.
			String traceContent = FileSystemUtils.readStreamUTF8(stream);
			// The file name and the assembly filter are passed along, so excluded assemblies never
			// become features.
			return DotNetTraceUtils.readExecutedMethods(traceContent, part.getFilename(), getLogger(),
					DotNetEphemeralTraceUploadService::shouldAnalyzeAssembly);
		} catch (IOException e) {
			throw new InternalServiceException("Could not access uploaded report " + part.getFilename(), e);
		}
	}

	/**
	 * Combines the profiler features with a method mapping to line coverage
	 * import infos.
	 */
	private ExternalAnalysisImportInfos createImportInfos(List<ProfilerIdFeature> features,
			DotNetMethodMappingIndex mappingIndex, long timestamp) throws StorageException {
		// The locations list runs parallel to features: the entry at i belongs to the feature at i
		// and is null when that feature has no mapping.
		List<SourceLocation> locations = mappingIndex.getSourceLocations(features);
		List<ProfilerIdFeature> unmappedFeatures = new ArrayList<>();
		for (int i = 0; i < features.size(); i++) {
			if (locations.get(i) == null) {
				unmappedFeatures.add(features.get(i));
			}
		}
		if (!unmappedFeatures.isEmpty()) {
			getLogger().warn("Could not map features:\n" + StringUtils.concat(unmappedFeatures, StringUtils.LINE_SEPARATOR));
		}
		// Null locations are dropped here, so unmapped features contribute no lines, and each
		// remaining file gets exactly one import info.
		Map<String, List<SourceLocation>> groupedLocations = locations.stream().filter(Objects::nonNull)
				.collect(Collectors.groupingBy(SourceLocation::getUniformPath));
		return new ExternalAnalysisImportInfos(CollectionUtils.map(groupedLocations.entrySet(),
				(entry) -> createImportInfo(timestamp, entry.getKey(), entry.getValue())));
	}

	/**
	 * Returns true if the given assembly should be analyzed. The system
	 * assemblies are not analyzed.
	 */
	private static boolean shouldAnalyzeAssembly(String assemblyName) {
		// Comparisons are exact and case-sensitive. "mscorlib", "System" and "System.Xml" are
		// skipped, while "SystemTools" (no dot) and "MyApp" are analyzed.
		return !assemblyName.equals(MSCORLIB_ASSEMBLY_NAME) &&
				!assemblyName.equals(SYSTEM_ASSEMBLY_NAME) &&
				!assemblyName.startsWith(SYSTEM_ASSEMBLY_PREFIX);

	}

	/**
	 * Creates an import info for the given line coverage while only annotating
	 * the lines with {@link ELineCoverage#PARTIALLY_COVERED}.
	 */
	private static ExternalAnalysisImportInfo createImportInfo(long timestamp, String uniformPath,
			List<SourceLocation> locations) {
		LineCoverageInfo coverageInfo = new LineCoverageInfo(timestamp, true);
		for (SourceLocation location : locations) {
			for (int i = location.getRegion().getStart(); i <= location.getRegion().getEnd(); i++) {
				coverageInfo.addLineCoverage(i, ELineCoverage.PARTIALLY_COVERED);
			}
		}
		return ExternalAnalysisImportInfo.createInfoForCoverage(uniformPath, coverageInfo);

	}
}
