package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResult;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.tools.ExternalAnalysisResultsIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.content.SimulinkModelInfoIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.run.RecordingStore;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.IStoreDecorator;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Trigger that is executed after uploading data and imports this data into the
 * actual index. The updates are written using the timestamp of the scheduling
 * commit plus a fixed offset.
 */
public class IntegrateImportedAnalysisResultsTrigger extends PrivilegedTriggerBase {

	/** Offset from scheduling commit to write commit. */
	public static final int TIMESTAMP_OFFSET = 20;

	/** Number of uniform paths processed together. */
	private static final int BATCH_SIZE = 200;

	/** An index that holds import sessions. */
	private ExternalAnalysisImportSessionIndex sessionIndex;

	/** Index over file contents. */
	private TokenElementIndex contentIndex;

	/** Simulink Metadata index. */
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** Metrics directory index. */
	private MetricDirectoryIndex metricsDirectoryIndex;
	
	/** Path Lookup Index for best Match. */
	private PathLookupIndex pathLookupIndex;

	/** The known paths in the content index. */
	private final Set<String> knownUniformPaths = new HashSet<>();

	/**
	 * Same as {@link #knownUniformPaths} but in a case-insensitive manner for
	 * resolving possibly imported paths with different casing.
	 */
	private final CaseInsensitiveStringSet caseInsensitiveUniformPaths = new CaseInsensitiveStringSet();

	/** Index to which the obtained results will be written. */
	private ExternalAnalysisResultIndex resultIndex;

	/** Recording store that generates deltas for changed keys. */
	private RecordingStore resultRecorder;

	/**
	 * Contains all paths that have been written data for. We need to remember
	 * this so that we can delete all keys that have not been written anything
	 * to.
	 */
	private final Set<String> writtenPaths = new HashSet<>();

	/** Marker for missing character offsets. */
	public static final int INVALID_OFFSET = -1;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		CommitDescriptor plainWriteCommit = new CommitDescriptor(schedulingCommit.getBranchName(),
				schedulingCommit.getTimestamp() + TIMESTAMP_OFFSET);
		// Resolve the plain write commit to the artificial branch name
		CommitDescriptor artificialWriteCommit = ExternalUploadServiceBase
				.resolveNormalToArtificialBranchName(plainWriteCommit, getDefaultBranchName());

		IStorageSystem rawProjectStorageSystem = rootStorageSystem.getPartition(jobDescriptor.getProjectName());
		ExternalAnalysisResultsIndexModifier modifier = new ExternalAnalysisResultsIndexModifier(
				rawProjectStorageSystem);
		ExternalAnalysisResultsIndexModifier.AdditionInfo additionInfo = modifier.prepareForAddition(
				artificialWriteCommit);
		// Indexes are opened on the modification storage system, so all reads and writes go
		// through the addition that completeAddition finishes below.
		createIndexes(modifier.getModificationStorageSystem(), plainWriteCommit, additionInfo.getArtificialWriteCommit());

		// Only one session is processed at a time
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			ExternalAnalysisSessionInfo session = getSession();
			try {
				processSession(session, additionInfo.getArtificialWriteCommit());
			} finally {
				// The session is deleted even when processing throws, so a failed import does not
				// leave the session behind for the next run.
				sessionIndex.deleteSession(session.getSessionId());
			}
		}

		// Only reached if processSession succeeded, since an exception leaves execute before the
		// addition is completed.
		modifier.completeAddition(additionInfo);

		// only schedule the retriever when there was no rollback scheduled
		if (!modifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(), IndexUtils.getGlobalPartition(
				rootStorageSystem))) {
			// The change retriever is skipped when a rollback was scheduled.
			scheduleExternalAnalysisResultsChangeRetriever();
		}
	}

	/** Processes the given session. */
	private void processSession(ExternalAnalysisSessionInfo session, CommitDescriptor artificialWriteCommit)
			throws StorageException {
		// Iterate all paths in chunks and get the results
		List<String> uniformPaths = sessionIndex.getUniformPathsInSession(session.getSessionId());
		for (int start = 0; start < uniformPaths.size(); start += BATCH_SIZE) {
			List<String> pathChunk = uniformPaths.subList(start, Math.min(start + BATCH_SIZE, uniformPaths.size()));
			importForPaths(session, pathChunk);
		}

		// Make sure no stale data is kept around in the result index after
		// processing
		deleteNonUpdatedKeys(session);

		// The delta from the result recorder tells us the keys that were
		// changed
		resultIndex.setCommitInfo(
				new ExternalAnalysisCommitInfo(artificialWriteCommit, session,
						stripPartitionPrefix(resultRecorder.obtainDelta(), session)));
	}

	/**
	 * Schedules a trigger that retrieves the information about the changes from the
	 * base index.
	 */
	private void scheduleExternalAnalysisResultsChangeRetriever() throws StorageException {
		openWorkerIndex().insertExternallyStartedTrigger(jobDescriptor.getProjectName(),
				ExternalAnalysisResultsChangeRetriever.class.getSimpleName());
	}

	/** {@link WorkerIndex}. */
	private WorkerIndex openWorkerIndex() throws StorageException {
		return IndexUtils.getGlobalPartition(rootStorageSystem).openGlobalIndex(WorkerIndex.class, null);
	}

	/**
	 * Strips the partition prefix from all keys in the given delta and returns a
	 * version of the delta that uses the actual uniform paths as keys.
	 */
	private static KeyDelta stripPartitionPrefix(KeyDelta delta, ExternalAnalysisSessionInfo session) {
		String partition = session.getPartition();
		return stripPartitionPrefix(delta, partition);
	}

	/** {@link #stripPartitionPrefix(KeyDelta, ExternalAnalysisSessionInfo)}. */
	public static KeyDelta stripPartitionPrefix(KeyDelta delta, String partition) {
		String prefix = ExternalAnalysisResultIndex.makePathKey(partition, "");
		return new KeyDelta(stripPrefix(delta.getAddedOrChangedKeysAsStrings(), prefix),
				stripPrefix(delta.getDeletedKeysAsStrings(), prefix));
	}

	/**
	 * Transforms the given keys to {@link StorageKey}s for the actual uniform path and strips the given prefix from
	 * the keys.
	 */
	private static Collection<StorageKey> stripPrefix(List<String> keys, String prefix) {
		return CollectionUtils.map(keys, key -> new StorageKey(StringUtils.stripPrefix(key, prefix)));
	}

	/**
	 * Creates read/write indexes for this job. The {@link ExternalAnalysisResultIndex} is created in the history as of
	 * the commit of the import job, whereas the remaining ones are created in the history as of the scheduling of the
	 * import job.
	 */
	private void createIndexes(SchemaAwareStorageSystem projectStorageSystem, CommitDescriptor plainWriteCommit,
			ParentedCommitDescriptor artificialWriteCommit) throws StorageException {
		sessionIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);

		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(plainWriteCommit.getBranchName(),
				plainWriteCommit.getTimestamp());

		// history access for indices other than result index should be read-only
		contentIndex = projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content", historyAccess);

		simulinkModelInfoIndex = projectStorageSystem.openProjectIndex(SimulinkModelInfoIndex.class, historyAccess);

		knownUniformPaths.addAll(contentIndex.getAllKeys());
		caseInsensitiveUniformPaths.addAll(knownUniformPaths);

		pathLookupIndex = projectStorageSystem.openProjectIndex(PathLookupIndex.class, historyAccess);
		
		metricsDirectoryIndex = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
				historyAccess);

		createResultIndex(projectStorageSystem, artificialWriteCommit);
	}

	/**
	 * Creates the result index for writing, which must be done via a {@link RecordingStore}.
	 * <p>
	 * Unlike the other indices, this one is opened for the write commit.
	 */
	private void createResultIndex(SchemaAwareStorageSystem projectStorageSystem,
			ParentedCommitDescriptor artificialWriteCommit) throws StorageException {
		// The decorator captures the store backing the result index in resultRecorder. It must be
		// set before openProjectIndex and cleared afterwards, or other indexes opened through this
		// schema would also be wrapped.
		projectStorageSystem.getSchema().setDecorator(new IStoreDecorator() {

			@Override
			public IStore decorate(IStore store) {
				resultRecorder = new RecordingStore(store, null);
				return resultRecorder;
			}
		});

		HistoryAccessOption historyAccess = HistoryAccessOption.readHeadWriteTimestamp(
				artificialWriteCommit.getBranchName(), artificialWriteCommit.getTimestamp());
		CommitDescriptor parentCommit = artificialWriteCommit.getFirstParentCommit();
		// The explicit parent is only set when the artificial commit has one. Otherwise the
		// history defaults of readHeadWriteTimestamp apply.
		if (parentCommit != null) {
			historyAccess.setExplicitParentCommit(parentCommit.getBranchName(), parentCommit.getTimestamp());
		}
		resultIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisResultIndex.class, historyAccess);

		// the decorator is not needed anymore once the result index is opened
		projectStorageSystem.getSchema().setDecorator(null);
	}

	/** Returns the import session for this trigger's scheduling commit. */
	private ExternalAnalysisSessionInfo getSession() throws StorageException {
		// The session was stored under the artificial branch name of the scheduling commit, so the
		// same resolution must be applied here to find it.
		CommitDescriptor artificialCommit = ExternalUploadServiceBase.resolveNormalToArtificialBranchName(
				jobDescriptor.getSchedulingCommit(), getDefaultBranchName());
		String sessionId = sessionIndex.getSessionIdByCommit(artificialCommit);

		// If no session is found, the session index is dumped into the
		// assertion message for diagnosis.
		StringBuilder sb = new StringBuilder("\n");
		if (sessionId == null) {
			sb.append("Dumping session index:\n");
			List<CommitDescriptor> allCommits = sessionIndex.getAllCommits();
			if (allCommits.isEmpty()) {
				sb.append("<empty>\n");
			}
			for (CommitDescriptor commitDescriptor : allCommits) {
				sb.append("Commit: ").append(commitDescriptor).append(", session ID: ")
						.append(sessionIndex.getSessionIdByCommit(commitDescriptor)).append("\n");
			}
		}
		CCSMAssert.isNotNull(sessionId, "Could not find session ID for commit " + artificialCommit + sb.toString());
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId);
		CCSMAssert.isNotNull(session, "Could not find session for id " + sessionId);
		// Only a committed (closed) session may be imported.
		CCSMAssert.isTrue(!session.isOpen(), "Session " + sessionId + " not committed!");
		return session;
	}

	/**
	 * Creates the results for the given uniform paths and stores them in the
	 * result index.
	 */
	private void importForPaths(ExternalAnalysisSessionInfo session, List<String> uniformPaths)
			throws StorageException {
		List<String> correctedUniformPaths = correctCasing(uniformPaths);
		correctedUniformPaths = correctPaths(correctedUniformPaths);
		List<TokenElementInfo> contentElements = contentIndex.getValues(correctedUniformPaths);
		// Import infos are looked up by the uncorrected paths, because the session stored them
		// under the paths as uploaded. Results are keyed by the corrected path instead.
		List<ExternalAnalysisImportInfo> importInfos = sessionIndex.getImportInfos(session.getSessionId(),
				uniformPaths);

		PairList<String, ExternalAnalysisResult> resultValues = new PairList<>();
		// Loops over the original paths while reading the corrected list by the same index. This
		// relies on correctCasing and correctPaths keeping list length and order, so
		// contentElements, importInfos and correctedUniformPaths all line up by position.
		for (int i = 0; i < uniformPaths.size(); i++) {
			String uniformPath = correctedUniformPaths.get(i);
			ExternalAnalysisImportInfo importInfo = importInfos.get(i);
			CCSMAssert.isNotNull(importInfo, "No import info found for " + uniformPath);

			TokenElementInfo contentElement = contentElements.get(i);

			ExternalAnalysisResult result = createExternalAnalysisResult(uniformPath, importInfo, contentElement);
			if (result != null) {
				resultValues.add(uniformPath, result);
				// The corrected path is recorded so that deleteNonUpdatedKeys keeps it. A path
				// whose result is null is not recorded, so any older result stored for it is
				// removed at the end of the session.
				writtenPaths.add(uniformPath);
			}
		}
		resultIndex.setAnalysisResults(session.getPartition(), resultValues);
	}

	/**
	 * Replaces each path by its best match in the path lookup index, if there is
	 * one.
	 */
	private List<String> correctPaths(List<String> uniformPaths) {	
		// A lookup failure is logged, and the path is kept unchanged so the whole batch continues.
		return CollectionUtils.map(uniformPaths, path -> {
			try {
				String lookedUpPath = pathLookupIndex.lookupBestMatchForPath(path, getLogger());
				if (lookedUpPath !=null) {
					return lookedUpPath;
				}
				return path;				
			} catch (StorageException exception) {
				getLogger().error("Couldn't access the pathLookupIndex to return the best match for path: " + path,
						exception);
				return path;
			}
		});
	}

	/**
	 * Creates an external analysis result from the import info for the element at
	 * the given uniform path.
	 */
	private ExternalAnalysisResult createExternalAnalysisResult(String uniformPath,
			ExternalAnalysisImportInfo importInfo, TokenElementInfo contentElement) throws StorageException {

		// Metric changes take priority over the path-based kinds, whatever the path looks like.
		if (importInfo.getMetricChanges() != null) {
			return createMetricDescriptionResult(importInfo);
		}

		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			return createProcessArtifactResult(uniformPath, importInfo);
		} else if (TypeIndex.isLibraryInfoPath(uniformPath)) {
			return createLibraryInfoResult(importInfo);
		} else if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return createArchitectureResult(uniformPath, importInfo);
		}
		return createFileResult(uniformPath, contentElement, importInfo);
	}

	/**
	 * Creates the {@link ExternalAnalysisResult} for a metrics description.
	 */
	private static ExternalAnalysisResult createMetricDescriptionResult(
			ExternalAnalysisImportInfo externalAnalysisImportInfo) {
		return new ExternalAnalysisResult(externalAnalysisImportInfo.getMetricChanges());
	}

	/**
	 * Creates the {@link ExternalAnalysisResult} for an architecture artifact.
	 */
	private ExternalAnalysisResult createArchitectureResult(String uniformPath,
			ExternalAnalysisImportInfo externalAnalysisImportInfo) throws StorageException {
		// Architecture metrics are dropped, returning null so nothing is written for the path,
		// when the path is missing from the metrics directory index.
		if (metricsDirectoryIndex.getValue(uniformPath) == null) {
			getLogger().error("Cannot add metrics to a path that does not exist: " + uniformPath);
			return null;
		}
		return new ExternalAnalysisResult(null, null, externalAnalysisImportInfo.getMetrics());
	}

	/**
	 * Correct casing of uniform paths by checking if they are present in the content
	 * index in a case-insensitive manner and replace them, if necessary.
	 */
	private List<String> correctCasing(List<String> uniformPaths) {
		List<String> correctedPaths = new ArrayList<>();
		for (String path : uniformPaths) {
			// An exact match is kept as it is. Only a path that is unknown with its own casing but
			// known case-insensitively is replaced by the indexed spelling.
			if (!knownUniformPaths.contains(path) && caseInsensitiveUniformPaths.contains(path)) {
				correctedPaths.add(caseInsensitiveUniformPaths.get(path));
			} else {
				correctedPaths.add(path);
			}
		}
		return correctedPaths;
	}

	/**
	 * Creates the {@link ExternalAnalysisResult} for a process artifact. The supplied import info represents a
	 * {@link ExternalProcessStepInfo}.
	 */
	private ExternalAnalysisResult createProcessArtifactResult(String uniformPath,
			ExternalAnalysisImportInfo importInfo) {
		if (importInfo.getCoverageInfo() != null || !importInfo.getFindings().isEmpty()) {
			getLogger().error("Path " + uniformPath + " for process artifact contained coverage or findings!");
		}
		return new ExternalAnalysisResult(importInfo.getProcessInfo());
	}

	/**
	 * Creates an {@link ExternalAnalysisResult} for a library type source code
	 * file.
	 */
	private static ExternalAnalysisResult createLibraryInfoResult(ExternalAnalysisImportInfo externalAnalysisImportInfo) {
		return new ExternalAnalysisResult(externalAnalysisImportInfo.getLibraryTypes());
	}

	/**
	 * Creates an {@link ExternalAnalysisResult} for a non-process artifact. For
	 * files that are not in the index, no result is created and {@code null} is
	 * returned.
	 */
	private ExternalAnalysisResult createFileResult(String uniformPath, TokenElementInfo contentInfo,
			ExternalAnalysisImportInfo importInfo) throws StorageException {
		// Missing content returns null, so the path counts as not written and its stale result is
		// deleted.
		if (contentInfo == null) {
			getLogger().warn("Obtained external results for a file that is not in the index: " + uniformPath);
			return null;
		} else if (importInfo.getProcessInfo() != null) {
			getLogger().error("Non-process path " + uniformPath + " contained process metrics!");
		}

		// Findings and coverage are first positioned in the imported content, then the adjuster
		// maps them onto the indexed text.
		String importedContent = getImportedContent(contentInfo, importInfo);

		LocationAdjuster adjuster = new LocationAdjuster(importedContent, contentInfo.getText(), uniformPath);
		ArrayList<DetachedFinding> adjustedFindings = adjuster.adjustFindingLocations(
				fillInMissingOffsets(importInfo.getFindings(), importedContent), getLogger());

		adjustedFindings = correctSimulinkLocations(adjustedFindings);

		try {
			return new ExternalAnalysisResult(correctFindingTimestamps(adjustedFindings),
					LineCoverageUtils.adjustCoverageInfo(importInfo.getCoverageInfo(), adjuster),
					importInfo.getMetrics());
		} catch (SolmeRioException exception) {
			getLogger().error("Obtained invalid coverage info for file " + uniformPath + ": " + exception.getMessage(),
					exception);
			return null;
		}
	}

	/**
	 * The Simulink importer does not know the qualified identifiers of blocks during import. So we have to find the
	 * blocks we generated based on paths and will have to check if the qualified identifier still matches. If it does
	 * not match we will have to find correct identifier.
	 */
	private ArrayList<DetachedFinding> correctSimulinkLocations(ArrayList<DetachedFinding> adjustedFindings)
			throws StorageException {
		if (adjustedFindings.isEmpty()) {
			return adjustedFindings;
		}
		// The first finding's path is taken as the path for all findings, because every finding in
		// one result belongs to the same file.
		String path = adjustedFindings.get(0).getLocation().getUniformPath();
		if (!SimulinkFileSynchronizer.isSimulinkPath(path)) {
			return adjustedFindings;
		}

		for (DetachedFinding finding : adjustedFindings) {
			if (!(finding.getLocation() instanceof QualifiedNameLocation)) {
				continue;
			}
			finding.setLocation(correctSimulinkLocation((QualifiedNameLocation) finding.getLocation()));
		}

		return adjustedFindings;
	}

	/**
	 * Returns a location for the longest block id prefix that is known for the
	 * location's uniform path, or a plain element location if there is none.
	 */
	private org.solmerio.engine.commons.findings.location.ElementLocation correctSimulinkLocation(
			QualifiedNameLocation location) throws StorageException {
		String id = location.getQualifiedName();
		if (id.contains(":")) {
			// Only the first colon splits, so "a:b:c" becomes "b:c".
			id = id.split(":", 2)[1]; // remove prefix from Simulink IDs
		}
		// Walks up the block hierarchy by dropping the last "/" segment. For example "m/s/b" tries
		// "m/s/b", then "m/s". A top-level id without "/" is never looked up and falls back to an
		// element location.
		while (id.contains("/")) {
			List<String> paths = simulinkModelInfoIndex.getUniformPathsForBlockId(id);
			if (!paths.isEmpty()) {
				if (paths.contains(location.getUniformPath())) {
					return new QualifiedNameLocation(id, location.getLocation(), location.getUniformPath());
				}
			}
			id = StringUtils.removeLastPart(id, '/');
		}
		return new org.solmerio.engine.commons.findings.location.ElementLocation(location.getLocation(),
				location.getUniformPath());
	}

	/**
	 * Returns the imported content if there is one, otherwise the one in the
	 * content info.
	 */
	private static String getImportedContent(TokenElementInfo contentInfo, ExternalAnalysisImportInfo importInfo) {
		String importedContent = importInfo.getContent();
		if (StringUtils.isEmpty(importedContent)) {
			importedContent = contentInfo.getText();
		}
		return importedContent;
	}

	/**
	 * Converts the list of given findings into a list of {@link IndexFinding}s with
	 * timestamp 0.
	 */
	private static List<IndexFinding> correctFindingTimestamps(
			ArrayList<DetachedFinding> adjustedFindings) {
		// Timestamp 0 is given to every imported finding.
		return CollectionUtils.map(adjustedFindings, finding -> new IndexFinding(finding, 0));
	}

	/**
	 * Fills in the character offsets of the given findings if they are missing.
	 */
	private static List<DetachedFinding> fillInMissingOffsets(List<DetachedFinding> findings, String content) {
		LineOffsetConverter converter = null;
		for (DetachedFinding finding : findings) {
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				continue;
			}

			TextRegionLocation location = (TextRegionLocation) finding.getLocation();
			if (hasValidOffsets(location)) {
				continue;
			}

			// The converter is built lazily, so content is only split into lines when some finding
			// really lacks offsets.
			if (converter == null) {
				converter = new LineOffsetConverter(content);
			}
			if (converter.isValidLine(location.getRawStartLine()) && converter.isValidLine(location.getRawEndLine())) {
				int startOffset = converter.getOffset(location.getRawStartLine());
				// The end defaults to the content length when the finding ends on the last line.
				int endOffset = content.length();
				if (location.getRawEndLine() < converter.getLineCount()) {
					// The end is set one before the start of the following line. For example, if
					// line 4 starts at offset 40, a finding ending on line 3 ends at 39.
					endOffset = converter.getOffset(location.getRawEndLine() + 1) - 1;
				}
				finding.setLocation(new TextRegionLocation(location.getLocation(), location.getUniformPath(),
						startOffset, endOffset, location.getRawStartLine(), location.getRawEndLine()));
				convertStatementPathOffsets(finding, converter);
			} else {
				finding.setLocation(new org.solmerio.engine.commons.findings.location.ElementLocation(
						location.getLocation(), location.getUniformPath()));
			}
		}
		return findings;
	}

	/**
	 * Converts the line-relative offsets of all statement path elements of the given finding to absolute offsets.
	 */
	private static void convertStatementPathOffsets(DetachedFinding finding, LineOffsetConverter converter) {
		if (finding.getStatementPath().isEmpty()) {
			return;
		}

		for (StatementPathElement pathElement : finding.getStatementPath()) {
			// Statement path locations are cast without a check, so every element must carry a
			// TextRegionLocation.
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();
			// Raw offsets of path elements are relative to their line. For example, line start 100
			// plus raw offset 5 gives absolute offset 105.
			int startOffset = converter.getOffset(pathElementLocation.getRawStartLine())
					+ pathElementLocation.getRawStartOffset();
			int endOffset = converter.getOffset(pathElementLocation.getRawEndLine())
					+ pathElementLocation.getRawEndOffset();
			pathElement.setLocation(new TextRegionLocation(pathElementLocation.getLocation(),
					pathElementLocation.getUniformPath(), startOffset, endOffset,
					pathElementLocation.getRawStartLine(), pathElementLocation.getRawEndLine()));
		}
	}

	/** Returns whether both start and end offset of the location are set. */
	private static boolean hasValidOffsets(TextRegionLocation location) {
		// Offsets count as present only when both are set. One missing side means the whole
		// location is recomputed from its lines.
		return location.getRawStartOffset() != INVALID_OFFSET && location.getRawEndOffset() != INVALID_OFFSET;
	}

	/**
	 * Remove results from all elements that were not explicitly overwritten.
	 */
	private void deleteNonUpdatedKeys(ExternalAnalysisSessionInfo session) throws StorageException {
		List<String> toDelete = new ArrayList<>();
		for (String path : resultIndex.getAllElementPaths(session.getPartition())) {
			if (!writtenPaths.contains(path)) {
				toDelete.add(path);
			}
		}
		resultIndex.removeElementResults(session.getPartition(), toDelete);
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/** {@inheritDoc} */
	@Override
	public int getWriteCommitTimestampOffset() {
		return TIMESTAMP_OFFSET;
	}
}
