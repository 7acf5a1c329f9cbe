package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResult;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.dependencies.TypeInfo;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/** Persister for external-analysis-services. */
@ASolmeRioProcessor(description = "Reads external analysis results from an ExternalAnalysisResultIndex and "
		+ "persists them in the appropriate internal indexes.")
public class ExternalAnalysisResultsPersister extends ExternalUploadPersisterBase<ExternalAnalysisCommitInfo> {

	/**
	 * The prefix in the type ID indicating the finding run via the Code Inspector.
	 */
	private static final String CODE_INSPECTOR_TYPE_ID_PREFIX = "Code Inspector/";

	/**
	 * If present in the findings, this via-Property represents the Code Inspector
	 * rule key, uniquely identifying the CI rule.
	 */
	private static final String CODE_INSPECTOR_VIA_PROPERTY_NAME = "Rule ID";

	/** Prefix for findings partition name */
	public static final String FINDINGS_PARTITION_PREFIX = "external:";

	/** Number of elements to process in one step. */
	private static final int ELEMENT_CHUNK_SIZE = 200;

	/** The raw store containing the external analysis results. */
	@ASolmeRioFieldParameter(parameter = "external-analysis-results", attribute = "raw-store", description = "The index containing external analysis results.")
	public IStore externalAnalysisResultRawStore;

	/** The external analysis partition */
	@ASolmeRioFieldParameter(parameter = "external-analysis-partitions", attribute = "rw-index", description = "The index containing external analysis partitions.")
	public ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	/** The content index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The index containing the files.")
	public TokenElementIndex contentIndex;

	/** The findings index used to synchronize findings. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIndex;

	/** The index used to store coverage info. */
	@ASolmeRioFieldParameter(parameter = "line-coverage", attribute = "rw-index", description = "The index to synchronize the coverage info to.")
	public LineCoverageIndex coverageIndex;

	/** The findings schema index. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to synchronize the findings to.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** The process artifacts index. */
	@ASolmeRioFieldParameter(parameter = "process-artifacts", attribute = "rw-index", description = "The index containing the process artifacts.")
	public TokenElementIndex processArtifactIndex;

	/** The process metrics index. */
	@ASolmeRioFieldParameter(parameter = "process-metrics", attribute = "rw-index", description = "The index containing the process metrics.")
	public MetricsIndex processMetricsIndex;

	/** The code metrics index. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The index containing the code metrics.")
	public MetricsIndex metricsIndex;

	/** The code metric schema index. */
	@ASolmeRioFieldParameter(parameter = "metric-schema", attribute = "rw-index", description = "The index containing the code metric schema.")
	public MetricSchemaIndex metricSchemaIndex;

	/** The third-party type index. */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "rw-index", description = "The index to synchronize the third-party types to.")
	public TypeIndex typeIndex;

	/** The partition last update index */
	@ASolmeRioFieldParameter(parameter = "external-results-partition-last-update", attribute = "rw-index", description = "The index to store the last update of a partition.")
	public ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/** A delta containing all added or changed keys */
	@ASolmeRioFieldParameter(parameter = "external-analysis-commit-tree", attribute = "delta", description = "The delta for changes retrieved from the repository")
	public KeyDelta commitTreeDelta;

	/** New or changed findings in the upload, as a list of findings per file. */
	private final PairList<String, ArrayList<IndexFinding>> newFindings = new PairList<>();

	/** Deleted findings in the upload. */
	private final Set<String> deletedFindings = new HashSet<>();

	/** The new coverage infos for the current upload. */
	private final PairList<String, LineCoverageInfo> newCoverageInfos = new PairList<>();

	/** The deleted coverage infos for the current upload. */
	private final Set<String> deletedCoverageInfos = new HashSet<>();

	/** New or changed process info artifacts in the upload. */
	private final PairList<String, TokenElementInfo> newProcessArtifacts = new PairList<>();

	/** New or changed process info counts in the upload. */
	private final PairList<String, Double> newProcessCounts = new PairList<>();

	/** New or changed process info execution times in the upload. */
	private final PairList<String, Double> newProcessExecutionTimes = new PairList<>();

	/** New or changed process info assessments in the upload. */
	private final PairList<String, Assessment> newProcessAssessments = new PairList<>();

	/** New or changed metrics in the upload. */
	private final Map<String, PairList<String, Serializable>> newMetrics = new HashMap<>();

	/** The current analysis commit. */
	private ExternalAnalysisCommitInfo commit;

	@Override
	public Object process() throws SolmeRioException {
		// An empty commit tree delta means nothing was uploaded, so running the persister is
		// treated as a broken precondition rather than a no-op.
		CCSMAssert.isTrue(commitTreeDelta.size() > 0, "Expect delta to be non empty!");
		return super.process();
	}

	@Override
	public void processCommit(ExternalAnalysisCommitInfo commit) throws SolmeRioException {
		this.commit = commit;
		partitionLastUpdateIndex.setValue(commit.getPartition(), commit.getTimestamp());
		List<String> addedFiles = commit.getFileDelta().getAddedOrChangedKeysAsStrings();
		// The returned list is read by position in addedFiles, so both lists must keep the same
		// order and length; a null slot means no stored result for that file.
		List<ExternalAnalysisResult> analysisValues = getExternalUploadIndex().getAnalysisResults(
				commit.getPartition(),
				addedFiles);
		// Extraction only fills the pending collections; nothing reaches the target indexes until
		// persistResults runs.
		extractResults(addedFiles, analysisValues);
		persistResults(commit);
	}

	/**
	 * Extract the analysis results for each file in chunks so that file contents can
	 * be loaded using {@link TokenElementIndex#getValues(List)}.
	 */
	private void extractResults(List<String> addedFiles, List<ExternalAnalysisResult> analysisValues)
			throws StorageException {
		// Chunking bounds each content lookup: 450 files are read as [0,200), [200,400) and
		// [400,450).
		for (int startIndex = 0; startIndex < addedFiles.size(); startIndex += ELEMENT_CHUNK_SIZE) {
			int endIndex = Math.min(addedFiles.size(), startIndex + ELEMENT_CHUNK_SIZE);
			extractResults(startIndex, endIndex, addedFiles, analysisValues);
		}
	}

	/**
	 * Extract the analysis results for each file in the range [startIndex,endIndex)
	 * of the provided lists.
	 */
	private void extractResults(int startIndex, int endIndex, List<String> addedFiles,
			List<ExternalAnalysisResult> analysisValues) throws StorageException {
		// The content list is indexed relative to the chunk, which is why the element lookup below
		// subtracts startIndex.
		List<TokenElementInfo> elements = contentIndex.getValues(addedFiles.subList(startIndex, endIndex));
		for (int i = startIndex; i < endIndex; i++) {
			String uniformPath = addedFiles.get(i);
			if (analysisValues.get(i) == null) {
				getLogger().warn("Missing value for file " + uniformPath);
			} else {
				ExternalAnalysisResult analysisResult = analysisValues.get(i);
				// The checks run in order and the first match wins, so a result with schema
				// changes is never also stored as process, library, architecture or file data.
				if (analysisResult.getMetricSchemaChanges() != null) {
					storeMetricSchemaChanges(analysisResult);
				} else if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
					storeProcessAnalysisResult(uniformPath, analysisResult);
				} else if (TypeIndex.isLibraryInfoPath(uniformPath)) {
					storeLibraryTypesAnalysisResult(uniformPath, analysisResult);
				} else if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
					storeArchitectureMetrics(uniformPath, analysisResult);
				} else {
					// Only regular files need file content; the special paths above are handled
					// without it, even when the content index has no entry.
					TokenElementInfo element = elements.get(i - startIndex);
					if (element == null) {
						getLogger().warn("Missing file content for " + uniformPath);
					} else {
						storeFileAnalysisResult(uniformPath, element, analysisResult);
					}
				}
			}
		}
	}

	/** Add metric entry to Metric Schema Index */
	private void storeMetricSchemaChanges(ExternalAnalysisResult analysisResult) throws StorageException {
		List<IMetricSource> sources = metricSchemaIndex.getMetricSources();
		MetricDirectorySchema schema = metricSchemaIndex.getSchema(false);
		List<String> allFiles = contentIndex.getAllKeys();
		for (MetricSchemaChangeEntry entry : analysisResult.getMetricSchemaChanges()) {
			// A metric already registered as an index source is skipped with a warning, so
			// re-uploading the same schema change does not reset its values.
			if (sources.stream().anyMatch(
					source -> (source instanceof IndexMetricSource) && ((IndexMetricSource) source).getMetricPartition()
							.equals(entry.getMetricId()))) {
				getLogger().warn("The metric " + entry.getMetricId() + " is already present in the project. Skipping.");
				continue;
			}
			IndexMetricSource newMetricSource = new IndexMetricSource(entry.getMetricId());
			sources.add(newMetricSource);
			schema.addEntry(entry.getMetricDirectoryEntry());
			PairList<String, Serializable> newValues = new PairList<>();
			// Every file already in the content index gets the type's default value, so the new
			// metric is defined for all files from the start.
			Serializable defaultValue = (Serializable) entry.getMetricDirectoryEntry().getValueType().getDefaultValue();
			for (String file : allFiles) {
				newValues.add(file, defaultValue);
			}
			metricsIndex.setValues(newValues, newMetricSource.getMetricPartition());
		}
		// Schema and sources are written once after the loop, so one upload with several new
		// metrics yields a single schema update.
		metricSchemaIndex.setSchema(schema);
		metricSchemaIndex.setMetricSources(sources);
	}

	/** Stores architecture metrics. */
	private void storeArchitectureMetrics(String uniformPath, ExternalAnalysisResult analysisResult) {
		storeMetrics(uniformPath, analysisResult);
	}

	/** Stores library types. */
	private void storeLibraryTypesAnalysisResult(String uniformPath, ExternalAnalysisResult analysisResult)
			throws StorageException {
		UnmodifiableSet<String> libraryTypes = analysisResult.getLibraryTypes();
		CCSMAssert.isNotNull(libraryTypes);

		PairList<String, TypeInfo> uniformPathToType = new PairList<>();
		// The hash is computed from the type set itself, so identical library type sets yield the
		// same content hash.
		String contentHash = Digester.createMD5Digest(libraryTypes);
		uniformPathToType.add(uniformPath, new TypeInfo(libraryTypes, contentHash));
		typeIndex.setValues(uniformPathToType);
	}

	/** Stores a process info element. */
	private void storeProcessAnalysisResult(String uniformPath, ExternalAnalysisResult analysisResult) {
		ExternalProcessStepInfo processInfo = analysisResult.getProcessInfo();
		if (processInfo == null) {
			getLogger().warn("Missing process info for " + uniformPath);
			return;
		}
		String description = processInfo.getDescription();
		if (description == null) {
			// A missing description is stored as empty text rather than null, which keeps the
			// later text comparison in the history calculation free of nulls.
			description = "";
		} else {
			// Line breaks are normalised so that a description differing only in line-break style
			// is not seen as a content change.
			description = StringUtils.replaceLineBreaks(description, "\n");
		}

		newProcessArtifacts.add(uniformPath,
				new TokenElementInfo(uniformPath, ELanguage.TEXT, description, CollectionUtils.emptyList()));
		// Count, time and assessment are kept in separate lists under the same path and are
		// written to the "count", "time" and "assessment" partitions.
		newProcessCounts.add(uniformPath, (double) processInfo.getCountOrDefault());
		newProcessExecutionTimes.add(uniformPath, processInfo.getTime());

		// if we don't send an assessment, generate an empty one to clear any existing
		// assessment
		Assessment assessment = processInfo.getAssessment();
		if (assessment == null) {
			assessment = new Assessment();
		}
		newProcessAssessments.add(uniformPath, assessment);
	}

	/** Stores analysis results for regular files. */
	private void storeFileAnalysisResult(String uniformPath, TokenElementInfo element,
			ExternalAnalysisResult fileResult) {
		// remove deleted findings
		ArrayList<IndexFinding> filteredFindings = FindingsDeletionFilterUtils.filterFindings(
				fileResult.getFindings(), element.getFilterDeletions(), element.getText().length());

		// store remaining findings
		if (filteredFindings.isEmpty()) {
			// A file whose findings are all filtered out is queued for removal, so findings from
			// an earlier upload do not linger.
			deletedFindings.add(uniformPath);
		} else {
			newFindings.add(uniformPath, fixFinding(uniformPath, filteredFindings));
		}

		// store coverages infos
		if (fileResult.getCoverageInfo() == null) {
			// An upload without coverage for a file clears the file's previous coverage instead of
			// keeping it.
			deletedCoverageInfos.add(uniformPath);
		} else {
			newCoverageInfos.add(uniformPath, fixCoverage(fileResult.getCoverageInfo()));
		}

		// store metrics
		if (fileResult.getMetrics() != null) {
			storeMetrics(uniformPath, fileResult);
		}
	}

	/** Fixes up the location, analysis timestamp and rule ID of uploaded findings. */
	private ArrayList<IndexFinding> fixFinding(String uniformPath, ArrayList<IndexFinding> findings) {
		for (IndexFinding finding : findings) {
			// the finding location must refer to the file the findings were uploaded for
			if (!uniformPath.equals(finding.getLocation().getUniformPath())) {
				finding.setLocation(fixFindingLocation(finding.getLocation(), uniformPath));
			}
			// use the timestamp of the current commit as analysis timestamp
			finding.setAnalysisTimestamp(commit.getTimestamp());

			// This runs after the location fix, so every finding of the file is checked regardless
			// of where it pointed.
			addCodeInspectorRuleId(finding);
		}
		return findings;
	}

	/** Sets the timestamp of the current commit on the coverage info. */
	private LineCoverageInfo fixCoverage(LineCoverageInfo coverageInfo) {
		coverageInfo.setTimestamp(commit.getTimestamp());
		return coverageInfo;
	}

	/** Adds the 'Rule ID' property to Code Inspector findings that lack it. */
	private static void addCodeInspectorRuleId(IndexFinding finding) {
		// Only findings whose type ID starts with the Code Inspector prefix are touched; an
		// existing "Rule ID" property is never overwritten.
		if (!finding.getTypeId().startsWith(CODE_INSPECTOR_TYPE_ID_PREFIX)) {
			return;
		}
		if (finding.getProperties().containsKey(CODE_INSPECTOR_VIA_PROPERTY_NAME)) {
			return;
		}
		// The rule ID is the type ID with the prefix removed, for example "Code Inspector/ABC"
		// gives "ABC".
		String ruleId = StringUtils.stripPrefix(finding.getTypeId(), CODE_INSPECTOR_TYPE_ID_PREFIX);
		finding.setProperty(CODE_INSPECTOR_VIA_PROPERTY_NAME, ruleId);
	}

	/** fixes an incorrect location in a finding. */
	private static ElementLocation fixFindingLocation(ElementLocation location, String adjustedUniformPath) {
		// The concrete location type is rebuilt so that offsets, lines or the qualified name
		// survive; only the uniform path changes.
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textRegionLocation = (TextRegionLocation) location;
			location = new TextRegionLocation(location.getLocation(), adjustedUniformPath,
					textRegionLocation.getRawStartOffset(),
					textRegionLocation.getRawEndOffset(),
					textRegionLocation.getRawStartLine(),
					textRegionLocation.getRawEndLine());
		} else if (location instanceof QualifiedNameLocation) {
			location = new QualifiedNameLocation(((QualifiedNameLocation) location).getQualifiedName(),
					location.getLocation(), adjustedUniformPath);
		} else {
			location = new ElementLocation(location.getLocation(), adjustedUniformPath);
		}
		return location;
	}

	/** Aggregates metrics for a file. */
	private void storeMetrics(String uniformPath, ExternalAnalysisResult fileResult) {
		for (int i = 0; i < fileResult.getMetrics().size(); i++) {
			String partition = fileResult.getMetrics().getFirst(i);
			// Metrics are grouped by partition so that each partition is written with one call,
			// holding values from every file in this commit.
			PairList<String, Serializable> partitionEntries = newMetrics.get(partition);
			if (partitionEntries == null) {
				partitionEntries = new PairList<>();
				newMetrics.put(partition, partitionEntries);
			}
			partitionEntries.add(uniformPath, fileResult.getMetrics().getSecond(i));
		}
	}

	/** Persists the analysis results. */
	private void persistResults(ExternalAnalysisCommitInfo commit) throws SolmeRioException {
		// The partition is registered before any data under it is written.
		externalAnalysisPartitionIndex.addPartition(commit.getPartition());

		String findingsPartition = FINDINGS_PARTITION_PREFIX + commit.getPartition();
		// Additions are written before deletions; a path that is both queued and deleted ends up
		// removed.
		persistNewOrChangedEntries(commit, findingsPartition);
		deleteRemovedEntries(commit, findingsPartition);
	}

	/** Persists new or changed entries */
	private void persistNewOrChangedEntries(ExternalAnalysisCommitInfo commit, String findingsPartition)
			throws SolmeRioException {
		// History entries go in before the content indexes change, and every added or changed key
		// is logged as an edit whether or not its content differs.
		generateAndStoreElementHistoryEntries(commit);

		if (!newFindings.isEmpty()) {
			findingsIndex.setFindings(findingsPartition, newFindings, findingsSchemaIndex.getFindingsSchema());
		}
		if (!newCoverageInfos.isEmpty()) {
			coverageIndex.setCoverageInfos(commit.getPartition(), newCoverageInfos);
		}
		for (String partition : newMetrics.keySet()) {
			metricsIndex.setValues(newMetrics.get(partition), partition);
		}

		if (!newProcessArtifacts.isEmpty()) {
			// The history must be calculated before the new artifacts are written, because it
			// compares them with the contents still in the index.
			calculateAndStoreAddedOrChangedProcessArtifactsHistory(commit);
			processArtifactIndex.setValues(newProcessArtifacts);
		}
		if (!newProcessCounts.isEmpty()) {
			processMetricsIndex.setValues(newProcessCounts, "count");
		}
		if (!newProcessExecutionTimes.isEmpty()) {
			processMetricsIndex.setValues(newProcessExecutionTimes, "time");
		}
		if (!newProcessAssessments.isEmpty()) {
			processMetricsIndex.setValues(newProcessAssessments, "assessment");
		}
	}

	/**
	 * Create artificial history entries mirroring the given commit. Only covers
	 * 'added or changed files'.
	 */
	private void generateAndStoreElementHistoryEntries(ExternalAnalysisCommitInfo commit)
			throws SolmeRioException, StorageException {
		PairList<String, ElementHistoryEntry> historyEntries = new PairList<>();
		for (String string : commit.getFileDelta().getAddedOrChangedKeysAsStrings()) {
			// all added or changed files are logged as edit
			historyEntries
					.add(string, new ElementHistoryEntry(ERepositoryChangeType.EDIT,
							resolveArtificialToNormalBranchName(commit.getCommit())));
		}
		elementHistoryIndex.setValues(historyEntries);
	}

	/**
	 * Resolves and returns an artificial descriptor's counterpart with ordinary
	 * branch name.
	 */
	private CommitDescriptor resolveArtificialToNormalBranchName(CommitDescriptor artificialCommit)
			throws StorageException {
		return ExternalUploadServiceBase.resolveArtificialToNormalBranchName(artificialCommit,
				commitDescriptorIndex.getDefaultBranchName());
	}

	/**
	 * Calculate which process artifacts have been actually modified (i.e. changed
	 * content) and write the appropriate change log entries for this commit.
	 */
	private void calculateAndStoreAddedOrChangedProcessArtifactsHistory(ExternalAnalysisCommitInfo commit)
			throws StorageException, SolmeRioException {
		// retrieve current contents in the same order as in newProcessArtifacts
		List<TokenElementInfo> existingEntries = processArtifactIndex.getValues(newProcessArtifacts.extractFirstList());

		PairList<String, ElementHistoryEntry> historyEntries = new PairList<>();
		for (int i = 0; i < newProcessArtifacts.size(); i++) {
			TokenElementInfo existingEntry = existingEntries.get(i);
			String uniformPath = newProcessArtifacts.getFirst(i);

			if (existingEntry != null) {
				// An artifact whose text is unchanged gets no history entry from this step.
				if (!existingEntry.getText().equals(newProcessArtifacts.getSecond(i).getText())) {
					historyEntries.add(uniformPath,
							new ElementHistoryEntry(ERepositoryChangeType.EDIT,
									resolveArtificialToNormalBranchName(commit.getCommit())));
				}
			} else {
				historyEntries.add(uniformPath,
						new ElementHistoryEntry(ERepositoryChangeType.ADD,
								resolveArtificialToNormalBranchName(commit.getCommit())));
			}
		}
		elementHistoryIndex.setValues(historyEntries);
	}

	/** Deletes elements that have been removed in this commit. */
	private void deleteRemovedEntries(ExternalAnalysisCommitInfo commit, String findingsPartition)
			throws SolmeRioException {
		List<String> deletedProcessInfos = new ArrayList<>();
		List<String> deletedLibraries = new ArrayList<>();
		for (String deleted : commit.getFileDelta().getDeletedKeysAsStrings()) {
			if (ExternalProcessStepInfo.isProcessArtifactPath(deleted)) {
				deletedProcessInfos.add(deleted);
			} else if (TypeIndex.isLibraryInfoPath(deleted)) {
				deletedLibraries.add(deleted);
			} else {
				// Deleted regular files join the findings and coverage removals already queued by
				// storeFileAnalysisResult, and the sets keep each path only once.
				deletedFindings.add(deleted);
				deletedCoverageInfos.add(deleted);
			}
		}

		if (!deletedFindings.isEmpty()) {
			findingsIndex.removeFindings(findingsPartition, new ArrayList<>(deletedFindings));
		}
		if (!deletedCoverageInfos.isEmpty()) {
			coverageIndex.removeCoverageInfos(commit.getPartition(), new ArrayList<>(deletedCoverageInfos));
		}

		if (!deletedProcessInfos.isEmpty()) {
			processArtifactIndex.removeValues(deletedProcessInfos);
			// Removal clears the same three partitions that persistNewOrChangedEntries writes for
			// process artifacts.
			processMetricsIndex.removeEntries(deletedProcessInfos, new String[] { //
					"count", //
					"time", //
					"assessment" });

			for (String uniformPath : deletedProcessInfos) {
				// Unlike additions and edits, deletions are recorded with the commit descriptor as
				// received, without resolving the branch name.
				elementHistoryIndex.setValue(uniformPath,
						new ElementHistoryEntry(ERepositoryChangeType.DELETE, commit.getCommit()));
			}
		}
		if (!deletedLibraries.isEmpty()) {
			typeIndex.removeFiles(deletedLibraries);
		}
	}

	@Override
	protected IStore getExternalUploadRawStore() {
		return externalAnalysisResultRawStore;
	}

	/** Creates the index. */
	@Override
	protected ExternalAnalysisResultIndex createExternalUploadIndex(BranchCommitReadingStore store) {
		return new ExternalAnalysisResultIndex(store);
	}

	@Override
	protected ExternalAnalysisResultIndex getExternalUploadIndex() throws StorageException {
		// The cast holds because createExternalUploadIndex always builds an
		// ExternalAnalysisResultIndex.
		return (ExternalAnalysisResultIndex) super.getExternalUploadIndex();
	}

}
