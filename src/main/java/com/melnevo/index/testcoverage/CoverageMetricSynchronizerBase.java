package com.melnevo.index.testcoverage;

import com.google.common.collect.Sets;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableLineUtils;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableStatementUtils;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc.LineBasedCtcSkipPragmaFilter;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for processors that compute coverage metrics from the line coverage index and store them in the
 * metrics index.
 */
public abstract class CoverageMetricSynchronizerBase extends ContentIndexInputProcessorBase {

	/**
	 * Index that the coverable and covered metric partitions are written to and removed from;
	 * deletions only take the keys of deleted content.
	 */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The index to write the metrics to.")
	public MetricsIndex metricsIndex;

	/** {@link ExternalAnalysisPartitionIndex}. */
	@ASolmeRioFieldParameter(parameter = "external-analysis-partitions", attribute = "r-index", description = "The index to read external analysis partitions from.")
	public ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	/** {@link LineCoverageIndex}. */
	private LineCoverageIndex coverageIndex;

	/** The delta of the line coverage index. */
	protected KeyDelta coverageDelta;

	/**
	 * Sets the index and key delta for the line coverage.
	 */
	@ASolmeRioParameter(name = "line-coverage", description = "Connection to the line coverage data.", minOccurrences = 1, maxOccurrences = 1)
	public void setCoverageIndexAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") LineCoverageIndex coverageIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta coverageChanges) {
		// Set together because the delta is only meaningful for this index: its keys are
		// partition-qualified, which is why process splits them before use.
		this.coverageIndex = coverageIndex;
		this.coverageDelta = coverageChanges;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Runs before the update so that paths whose content was deleted lose both metric
		// partitions even if no other key changed.
		removeDeletedMetrics();

		// A path needs recomputation when its content changed or its coverage changed in any
		// partition; coverage deletions count too, since the merged coverage shrinks. The set
		// removes duplicates when one path appears in several partitions.
		Set<String> keysToUpdate = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		// Coverage keys carry a partition prefix; only the path part is kept, so the metrics are
		// per path and merged over all partitions.
		keysToUpdate.addAll(PartitionedIndexBase.splitKeys(coverageDelta.getAddedOrChangedKeysAsStrings()).getValues());
		keysToUpdate.addAll(PartitionedIndexBase.splitKeys(coverageDelta.getDeletedKeysAsStrings()).getValues());

		// Skips the subclass call entirely when nothing changed, so subclasses never see an empty
		// list.
		if (!keysToUpdate.isEmpty()) {
			updateCoverageMetrics(new ArrayList<>(keysToUpdate));
		}
		return null;
	}

	/**
	 * Update all coverage metrics for the given keys.
	 */
	protected abstract void updateCoverageMetrics(List<String> uniformPaths) throws StorageException;

	/**
	 * Load the coverage info for all uniform paths that have content and correct their coverable lines. Paths without
	 * coverage get an empty coverage info.
	 */
	protected PairList<String, LineCoverageInfo> loadCoverageInfosWithCorrection(List<String> uniformPaths)
			throws StorageException {
		// Entries line up by index with uniformPaths; a null entry means no line-level coverage in
		// any partition.
		List<LineCoverageInfo> coverageInfos = loadCoverageInfos(uniformPaths);

		// Also index-aligned with uniformPaths; a null entry means the path has no content, and
		// such paths are left out of the result entirely.
		List<TokenElementInfo> elementInfos = contentIndex.getValues(uniformPaths);

		PairList<String, LineCoverageInfo> correctedCoverageInfos = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			TokenElementInfo tokenElementInfo = elementInfos.get(i);
			if (tokenElementInfo != null) {
				LineCoverageInfo coverageInfo = coverageInfos.get(i);
				List<ShallowEntity> entities = getShallowEntitiesForLineCoverageCorrection(tokenElementInfo);
				// Recorded before the empty info is substituted, because the coverable volume
				// filter in correctLineCoverage must not intersect with an empty info's coverable
				// lines.
				boolean coverageInfoPresent = coverageInfo != null;
				if (!coverageInfoPresent) {
					// A path with content but no coverage still gets a metric entry: its coverable
					// lines come from the parser and none are covered.
					coverageInfo = new LineCoverageInfo(false);
				}
				correctLineCoverage(tokenElementInfo, coverageInfo, entities, coverageInfoPresent);
				correctedCoverageInfos.add(uniformPaths.get(i), coverageInfo);
			}
		}
		return correctedCoverageInfos;
	}

	/**
	 * Load coverage info from all partitions and merge it per path. Method-accurate coverage infos (no line-level
	 * coverage) are dismissed.
	 * <p>
	 * The entry for a path is null if there is no usable coverage info in any partition.
	 */
	private List<LineCoverageInfo> loadCoverageInfos(List<String> uniformPaths) throws StorageException {
		List<LineCoverageInfo> coverageInfos = new ArrayList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			// Pre-filled with nulls so that set(i, ...) keeps the list aligned with uniformPaths.
			coverageInfos.add(null);
		}

		List<String> partitions = externalAnalysisPartitionIndex.getPartitions();

		for (String partition : partitions) {
			List<LineCoverageInfo> partitionCoverageInfos = coverageIndex.getCoverageInfos(partition, uniformPaths);
			for (int i = 0; i < uniformPaths.size(); i++) {
				LineCoverageInfo partitionCoverage = partitionCoverageInfos.get(i);
				// Method-accurate infos carry no line-level data and would distort line counts, so
				// they are skipped.
				if (partitionCoverage != null && !partitionCoverage.isMethodAccurate()) {
					if (coverageInfos.get(i) == null) {
						// The first usable partition's info object itself becomes the merge
						// target, and later partitions are added into it with addAll.
						coverageInfos.set(i, partitionCoverage);
					} else {
						coverageInfos.get(i).addAll(partitionCoverage);
					}
				}
			}
		}
		return coverageInfos;
	}

	/**
	 * Correct the coverable lines of the given coverage info based on the shallow entities, so that e.g. comment
	 * lines are not considered coverable.
	 */
	public static void correctLineCoverage(TokenElementInfo elementInfo, LineCoverageInfo coverageInfo,
			List<ShallowEntity> entities, boolean coverageInfoPresent) {
		// For languages the shallow parser cannot handle, the coverable lines reported by the
		// coverage data are kept unchanged.
		if (!ShallowParserFactory.supportsLanguage(elementInfo.getLanguage())) {
			return;
		}

		Collection<ShallowEntity> coverableEntities = CoverableStatementUtils
				.filterNonCoverableStatements(ShallowEntityTraversalUtils.listEntitiesOfTypes(entities,
						EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE)));

		// Must run before the lines are derived, because it may add entities to coverableEntities;
		// for Python it also changes coverageInfo directly.
		addLanguageDependentStatements(elementInfo, coverageInfo, entities, coverableEntities);

		Set<Integer> coverableLines = CoverableLineUtils.determineLinesFromEntities(elementInfo.getLanguage(),
				coverableEntities);

		if (elementInfo.getLanguage() == ELanguage.CPP) {
			coverableLines = filterCTCSkipLines(coverableLines, entities);
		}

		// if we do not use the coverable volume filter or do not have any coverage
		// info, we just take all coverable lines
		if (coverageInfoPresent && CoverableVolumeUtils.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())) {
			// note: we do not add additional coverable lines, i.e. other lines than <i>coverableLines</i>
			coverableLines.retainAll(coverageInfo.getAllCoverableLines());
		}
		// Replaces whatever coverable lines the coverage data reported with the parser-derived
		// set.
		coverageInfo.setCoverableLines(coverableLines);
	}

	/**
	 * Manually add more statements that are not wrapped in a STATEMENT entity but should still be coverable.
	 */
	private static void addLanguageDependentStatements(TokenElementInfo elementInfo,
			LineCoverageInfo coverageInfo, List<ShallowEntity> entities,
			Collection<ShallowEntity> coverableEntities) {
		switch (elementInfo.getLanguage()) {
		case CPP:
			addCppConstructorsWithInitializerLists(entities, coverableEntities);
			break;
		case PYTHON:
			addCoverablePythonStatements(entities, coverableEntities);
			addPythonMultiLineStatements(entities, coverageInfo);
			break;
		default:
			break;
		}
	}

	/**
	 * For python multi-line statements, patch the coverage so that the following lines of the statement get the
	 * coverage of the first line. Fully covered statements are extended to their last line, partially covered ones up
	 * to the line before the last.
	 */
	private static void addPythonMultiLineStatements(List<ShallowEntity> entities,
			LineCoverageInfo coverageInfo) {
		Set<Integer> fullyCoveredLines = new HashSet<>(coverageInfo.getFullyCoveredLines());
		Set<Integer> partialCoveredLines = new HashSet<>(coverageInfo.getPartiallyCoveredLines());

		for (ShallowEntity entity : ShallowEntityTraversalUtils.getAllEntities(entities)) {
			List<IToken> startTokens = entity.ownStartTokens();

			// always +1 because token line numbers start at 0
			int startLine = startTokens.get(0).getLineNumber() + 1;
			int endLine = CollectionUtils.getLast(startTokens).getLineNumber() + 1;

			// Reads the sets copied before the loop, so lines patched for one entity do not
			// trigger extension for a later entity.
			if (fullyCoveredLines.contains(startLine)) {
				for (int i = startLine; i <= endLine; i++) {
					coverageInfo.addLineCoverage(i, ELineCoverage.FULLY_COVERED);
				}
			} else if (partialCoveredLines.contains(startLine)) {
				// Stops one line early: a start line of 5 and an end line of 7 mark lines 5 and 6
				// as partially covered, and a single-line statement marks nothing.
				for (int i = startLine; i <= endLine - 1; i++) {
					coverageInfo.addLineCoverage(i, ELineCoverage.PARTIALLY_COVERED);
				}
			}
		}
	}

	/**
	 * Manually for python add import statements, from statements, decorators and classes as coverable statements
	 */
	private static void addCoverablePythonStatements(List<ShallowEntity> entities,
			Collection<ShallowEntity> coverableEntities) {
		List<ShallowEntity> metaStatements = ShallowEntityTraversalUtils.listEntitiesOfTypes(entities,
				EnumSet.of(EShallowEntityType.META, EShallowEntityType.TYPE));
		// Matched against the subtype strings produced by the Python shallow parser; any other
		// META or TYPE entity stays non-coverable.
		Set<String> coverableSubtypes = Sets.newHashSet("import", "decorator", "from", "class");

		for (ShallowEntity metaStatement : metaStatements) {
			if (coverableSubtypes.contains(metaStatement.getSubtype())) {
				coverableEntities.add(metaStatement);
			}
		}
	}

	/**
	 * In C++, a constructor may have an initializer list (f.e. <i>Foo() : a(true)</i>). We thus add all METHOD's with
	 * subtype "constructor" that have a COLON in their start tokens as coverable.
	 */
	private static void addCppConstructorsWithInitializerLists(List<ShallowEntity> entities,
			Collection<ShallowEntity> coverableEntities) {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			// A return of -1 means there is no colon among the constructor's own start tokens, so
			// there is no initializer list.
			if ("constructor".equals(method.getSubtype()) && TokenStreamUtils.firstTokenOfType(method.ownStartTokens(),
					ETokenType.COLON) != -1) {
				coverableEntities.add(method);
			}
		}
	}

	/**
	 * Given a {@link TokenElementInfo} return the list of {@link ShallowEntity entities} to be used for correcting
	 * line coverage. If the coverable volume filter is used for the path, that's the raw shallow entities, i.e. before
	 * parser filters were applied, otherwise the normal shallow entities.
	 */
	private static List<ShallowEntity> getShallowEntitiesForLineCoverageCorrection(TokenElementInfo elementInfo) {
		// Must use the same condition as correctLineCoverage, so the raw entities are always
		// paired with the coverable volume filter.
		if (CoverableVolumeUtils.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())) {
			return elementInfo.getRawShallowEntities();
		} else {
			return elementInfo.getShallowEntities();
		}
	}

	/**
	 * Filter out all lines flagged with CTC-Skip.
	 */
	private static Set<Integer> filterCTCSkipLines(Set<Integer> coverableLines,
			Collection<ShallowEntity> coverableEntities) {
		LineBasedCtcSkipPragmaFilter coverableLinesFilter = new LineBasedCtcSkipPragmaFilter();
		ShallowEntityTraversalUtils.selectEntities(coverableEntities, coverableLinesFilter);
		// Changes the passed set in place and returns it.
		coverableLines.removeAll(coverableLinesFilter.getLinesInCtcSkip());
		return coverableLines;
	}

	/** Remove deleted entries from the metrics index */
	private void removeDeletedMetrics() throws StorageException {
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			// Both partitions are removed together so the coverable and covered metrics stay
			// consistent for a path.
			metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(),
					Arrays.asList(getCoverablePartitionName(), getCoveredPartitionName()));
		}
	}

	/** Store data in metrics index. */
	protected void storeData(PairList<String, Double> coverableData, PairList<String, Double> coveredData)
			throws StorageException {
		// The order of the data lists must match the order of the partition names: coverable
		// first, then covered.
		metricsIndex.setValues(Arrays.asList(coverableData, coveredData),
				Arrays.asList(getCoverablePartitionName(), getCoveredPartitionName()));
	}

	/** Return the name of the coverable lines partition. */
	protected abstract String getCoverablePartitionName();

	/** Return the name of the covered lines partition. */
	protected abstract String getCoveredPartitionName();

}
