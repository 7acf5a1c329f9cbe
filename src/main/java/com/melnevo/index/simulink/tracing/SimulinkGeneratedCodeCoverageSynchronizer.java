/*
 * Recomputes the per-model block coverage each time the line coverage of files changes. process
 * collects the changed and deleted keys of the line-coverage delta, splits them into partitions
 * and uniform paths, and loads the generated-code content of those paths. For each path with
 * content, deriveCoverage finds the model through SimulinkCodeTraceLinkProvider and merges the
 * file's coverage from all changed partitions. It maps each coverable line to model blocks with
 * SimulinkSourceFileMapper and writes the result into the model's DerivedTestCoverageInfo. process
 * reads the index and delta given to setLineCoverage, so that call must come first.
 */
package com.melnevo.index.simulink.tracing;

import com.melnevo.index.simulink.content.SimulinkModelInfoIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Derives the test coverage of Simulink blocks from the line coverage of the
 * code generated from them (see {@link DerivedTestCoverageInfo}).
 */
@ASolmeRioProcessor(description = "Derives the test coverage of Simulink models from the coverage of generated code.")
public class SimulinkGeneratedCodeCoverageSynchronizer extends SolmeRioProcessorBase {

	/** The line coverage. */
	private LineCoverageIndex lineCoverageIndex;

	/** The line coverage delta. */
	private KeyDelta lineCoverageDelta;

	/** The content of the generated code. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content.")
	public TokenElementIndex contentIndex;

	/** The Simulink model info. */
	@ASolmeRioFieldParameter(parameter = "simulink-model-info", attribute = "r-index", description = "The Simulink model info.")
	public SimulinkModelInfoIndex modelInfoIndex;

	/** The abbreviations. */
	@ASolmeRioFieldParameter(parameter = "tracelink-abbreviations", attribute = "r-index", description = "The abbreviations.")
	public TracelinkAbbreviationIndex abbreviationIndex;

	/** The derived coverage to write. */
	@ASolmeRioFieldParameter(parameter = "derived-test-coverage", attribute = "rw-index", description = "The derived coverage.")
	public DerivedTestCoverageIndex derivedCoverageIndex;

	/** Sets the line coverage index and its delta. */
	@ASolmeRioParameter(name = "line-coverage", minOccurrences = 1, maxOccurrences = 1, description = "The line coverage.")
	public void setLineCoverage(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") LineCoverageIndex lineCoverageIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta lineCoverageDelta) {
		// Both attributes of the single required line-coverage parameter arrive here, and process
		// depends on them.
		this.lineCoverageIndex = lineCoverageIndex;
		this.lineCoverageDelta = lineCoverageDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Deleted keys are included so that a file whose coverage was removed is still visited;
		// deriveCoverage then finds no coverable lines and drops that file from the model's info.
		Set<String> changedKeys = new HashSet<>(lineCoverageDelta.getAddedOrChangedKeysAsStrings());
		changedKeys.addAll(lineCoverageDelta.getDeletedKeysAsStrings());
		ListMap<String, String> pathsByPartition = PartitionedIndexBase.splitKeys(changedKeys);
		// The same partition list is used for every path, so a file's coverage is merged from all
		// changed partitions, not only the one that changed it.
		List<String> partitions = new ArrayList<>(pathsByPartition.getKeys());
		// The set removes duplicates when a path changed in several partitions.
		Set<String> paths = new HashSet<>(pathsByPartition.getValues());
		List<String> pathList = new ArrayList<>(paths);
		// The returned values line up with pathList by index; a null entry means the path has no
		// content and is skipped.
		List<TokenElementInfo> elements = contentIndex.getValues(pathList);
		for (int i = 0; i < pathList.size(); i++) {
			if (elements.get(i) != null) {
				deriveCoverage(pathList.get(i), elements.get(i), partitions);
			}
		}
		return null;
	}

	/** Derives the block coverage from the coverage of the generated file. */
	private void deriveCoverage(String uniformPath, TokenElementInfo element, List<String> partitions)
			throws SolmeRioException {
		// An empty result means the code's model could not be found, so nothing is written for
		// this file.
		Optional<Pair<String, String>> modelNameAndPath = SimulinkCodeTraceLinkProvider
				.determineModelNameAndPath(element, modelInfoIndex);
		if (!modelNameAndPath.isPresent()) {
			return;
		}
		String modelPath = modelNameAndPath.get().getSecond();
		// The stored info is reused so that coverage derived from other generated files of the
		// same model is kept.
		DerivedTestCoverageInfo info = derivedCoverageIndex.getValue(modelPath);
		if (info == null) {
			info = new DerivedTestCoverageInfo();
		}
		LineCoverageInfo coverage = new LineCoverageInfo(false);
		// Partitions without coverage for the file give null entries, which are skipped.
		for (LineCoverageInfo partitionCoverage : lineCoverageIndex.getAllCoverageForFile(partitions, uniformPath)) {
			if (partitionCoverage != null) {
				coverage.addAll(partitionCoverage);
			}
		}
		// With no coverable lines left, only this file's share is dropped. For example, if a model
		// has sources a.c and b.c and a.c loses its coverage, the info keeps b.c and is written
		// back. When b.c later loses its coverage too, removeSource returns false and the model's
		// entry is deleted.
		if (coverage.getAllCoverableLines().isEmpty()) {
			if (info.removeSource(uniformPath)) {
				derivedCoverageIndex.setValue(modelPath, info);
			} else {
				derivedCoverageIndex.removeValue(modelPath);
			}
			return;
		}
		SimulinkSourceFileMapper mapper = new SimulinkSourceFileMapper(element, modelNameAndPath.get(),
				modelInfoIndex, abbreviationIndex, getLogger());
		// A line counts as covered if it is fully or partially covered.
		Set<Integer> coveredLines = new HashSet<>(coverage.getFullyCoveredLines());
		coveredLines.addAll(coverage.getPartiallyCoveredLines());
		Map<String, Boolean> blockCoverage = new HashMap<>();
		for (int line : coverage.getAllCoverableLines()) {
			for (ElementLocation location : mapper.resolveLocationsForLine(line)) {
				if (location instanceof QualifiedNameLocation) {
					blockCoverage.merge(((QualifiedNameLocation) location).getQualifiedName(),
							coveredLines.contains(line), Boolean::logicalOr);
				}
			}
		}
		// Only this file's map is replaced; maps from other generated files stay as they were.
		info.setBlockCoverage(uniformPath, blockCoverage);
		derivedCoverageIndex.setValue(modelPath, info);
	}
}
