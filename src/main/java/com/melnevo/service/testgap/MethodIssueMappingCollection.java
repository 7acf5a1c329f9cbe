package com.melnevo.service.testgap;

import com.melnevo.index.testgap.AssociatedMethodIssueMapping;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodIssueMapping;
import com.melnevo.index.testgap.TestGapInfo;
import com.melnevo.index.testgap.abap.AbapBwMethodIssueMappingAggregator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.abap.AbapCoreUtils;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/** Collection of mappings from or to an issue. */
public class MethodIssueMappingCollection {

	/**
	 * Collects the mappings once in the constructor; later queries only filter these results.
	 */
	private ContainerIndex containerIndex;
	private MethodIssueIndex methodIssueIndex;
	private ILogger logger;
	private final List<AssociatedMethodIssueMapping> relevantMappings;
	private final Map<String, MethodIssueMapping> bwAggregatedMappings;
	private Set<String> issueIds;

	/** No commit could be found relative to an issue for a method */
	public static final long NO_COMMIT = -1;

	/** Constructor */
	public MethodIssueMappingCollection(String pathPrefix, List<String> issueIds, ContainerIndex containerIndex,
			MethodIssueIndex methodIssueIndex, ILogger logger) throws StorageException {
		this.containerIndex = containerIndex;
		this.methodIssueIndex = methodIssueIndex;
		this.logger = logger;
		// A set, so duplicate issue IDs collapse and membership checks are cheap.
		this.issueIds = new HashSet<>(issueIds);

		relevantMappings = getRelevantMappings(pathPrefix);

		// Must run after relevantMappings is assigned, because the aggregation reads that field.
		bwAggregatedMappings = aggregateMappingsforBw();
	}

	/** Returns relevant method issue mappings for the given uniform path prefix. */
	private List<AssociatedMethodIssueMapping> getRelevantMappings(String pathPrefix) throws StorageException {
		List<String> pathPrefixes = resolvePathPrefix(pathPrefix);

		PairList<String, MethodIssueMapping> mappingsByMethodId = methodIssueIndex.getEntriesStartingWith(pathPrefixes);

		List<AssociatedMethodIssueMapping> result = new ArrayList<>();

		for (int i = 0; i < mappingsByMethodId.size(); i++) {
			MethodIssueMapping mapping = mappingsByMethodId.getSecond(i);
			// Null mappings are skipped; a mapping is kept if it mentions at least one requested
			// issue.
			if (mapping != null && mapping.containsAnyIssueOf(issueIds)) {
				result.add(new AssociatedMethodIssueMapping(mappingsByMethodId.getFirst(i), mapping));
			}
		}

		return result;
	}

	/** Returns the given path prefix, or the resolved prefix for the case of Architecture Elements */
	private List<String> resolvePathPrefix(String pathPrefix) throws StorageException {
		// In case of requests of Architecture Artifacts, we need to do the path mapping to find all resources
		// contained in the architecture element
		List<String> pathPrefixes = new ArrayList<>();
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix)) {
			Map<String, String> sourceToArchitecturePathMap = ArchitectureMetricsUtils
					.getRecursivePathMappings(containerIndex, pathPrefix, logger);
			// The source paths mapped to the architecture element become the prefixes, replacing
			// the architecture path itself.
			pathPrefixes.addAll(sourceToArchitecturePathMap.keySet());
		} else {
			pathPrefixes.add(pathPrefix);
		}
		return pathPrefixes;
	}

	/** Aggregates the mappings to work for ABAP BW transformations. */
	private Map<String, MethodIssueMapping> aggregateMappingsforBw() {
		// Collectors.toMap throws IllegalStateException on duplicate keys, so the aggregated
		// mappings must have distinct method IDs.
		return AbapBwMethodIssueMappingAggregator.INSTANCE.aggregateAbapBwEntities(relevantMappings).stream()
				.collect(Collectors.toMap(AssociatedMethodIssueMapping::getMethodId, Function.identity()));
	}

	/** Returns the list of methods affected by an issue */
	public List<String> getMethodsChangedInIssue(String issue, long baseline) {
		return relevantMappings.stream().filter(mapping -> {
			Long lastChange = mapping.getTimestampForIssueId(issue);
			// Inclusive bound; callers pass one less than the first relevant commit time so that
			// commit counts.
			return lastChange != null && lastChange >= baseline;
		}).map(AssociatedMethodIssueMapping::getMethodId).collect(Collectors.toList());
	}

	/** Returns the last commit for which the given methods is related to the given issue */
	public long getLastCommitToIssue(TestGapInfo testGapInfo, String issue, long baseline) {
		String testGapInfoMethodId = testGapInfo.getMethodInfo().getKey();
		if (AbapCoreUtils.isBwTransformedPath(testGapInfo.getUniformPath())) {
			// some methods of the ABAP BW architecture artifacts use artificial method IDs which only differ in the
			// uniform path, so use uniform path instead of method key to look up these artificial method IDs
			testGapInfoMethodId = testGapInfo.getUniformPath();
		}
		return getLastCommitToIssue(testGapInfoMethodId, issue, baseline);
	}

	/** Returns the last commit for which the given methods is related to the given issue */
	private long getLastCommitToIssue(String methodId, String issue, long baseline) {
		// Looks up the BW-aggregated mappings, while getMethodsChangedInIssue filters the
		// unaggregated ones.
		MethodIssueMapping mapping = bwAggregatedMappings.get(methodId);
		if (mapping == null) {
			return NO_COMMIT;
		}
		Long lastCommit = mapping.getTimestampForIssueId(issue);
		// Also NO_COMMIT (-1) when the issue's last change lies before the baseline.
		if (lastCommit == null || lastCommit < baseline) {
			return NO_COMMIT;
		}
		return lastCommit;
	}
}
