package com.melnevo.index.dataflow.taintpropagation;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.configuration.TaintAnalysisConfiguration;
import com.melnevo.index.dataflow.taintpropagation.analysisglobal.MethodTaintGraphAnalyzer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.EFindingKeys;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.FindingCategory;
import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.util.FindingUtils;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.PerformanceMonitor;

/**
 * This processor takes the method taint graphs, formed into a KeyDeltaBarrierIndex, along with the actual
 * TokenElementIndex. For all modified methods, with regard to the corresponding commits, it recomputes the taint paths
 * from sources to sinks and creates findings for the unsanitized ones.
 */
@ASolmeRioProcessor(description = "")
public class TaintAnalysisRunner extends SolmeRioProcessorBase {

	private static final String REMAINING_QUEUE_SIZE_LOG_CONFIG_OPTION = "com.melnevo.taint-analysis.remainingQueueSizeLog";

	/** Delta of the method taint graph barrier index. */
	@ASolmeRioFieldParameter(parameter = "method-taint-graph-barrier", attribute = "delta", description = "")
	public KeyDelta methodTaintGraphBarrierIndexDelta;

	/** MethodTaintGraph index */
	@ASolmeRioFieldParameter(parameter = "method-taint-graphs", attribute = "r-index", description = "")
	public MethodTaintGraphIndex methodTaintGraphIndex;

	/** Output index */
	@ASolmeRioFieldParameter(parameter = "enriched-method-taint-graphs", attribute = "rw-index", description = "")
	public MethodTaintGraphIndex enrichedMethodTaintGraphIndex;

	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "")
	public TokenElementIndex contentIndex;

	@ASolmeRioFieldParameter(parameter = "method-calls", attribute = "r-index", description = "")
	public MethodCallIndex methodCallIndex;

	@ASolmeRioFieldParameter(parameter = "inverse-method-calls", attribute = "r-index", description = "")
	public MethodCallIndex inverseMethodCallIndex;

	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	private final EnumSet<ETaintAnalysisOptions> /* of ETaintAnalysisOptions */ options = EnumSet
			.noneOf(ETaintAnalysisOptions.class);

	/**
	 * Adds an option to the list of options we want to set.
	 */
	@ASolmeRioParameter(name = "taint-analysis-option", description = "A list of options for this step of the analysis.")
	public void addOption(
			@ASolmeRioAttribute(name = "values", description = "option value.") ETaintAnalysisOptions optionName) {
		options.add(optionName);
	}

	@ASolmeRioFieldParameter(parameter = "taint-analysis-path-limit", attribute = "value", description = "The max. number of paths considered "
			+ "between two statements.")
	public int maxPathsBetweenStatements = 100;

	private final ArrayList<String> sanitizerPatterns = new ArrayList<>();

	/**
	 * Adds a sanitizer pattern to the list of sanitizer patterns.
	 */
	@ASolmeRioParameter(name = "taint-analysis-sanitizer-patterns", description = "A list of options for this step of the analysis.")
	public void addSanitizerPattern(
			@ASolmeRioAttribute(name = "values", description = "sanitizerPattern.") String pattern) {
		sanitizerPatterns.add(pattern);
	}

	/**
	 * If set to true, we will store further intermediate results for debugging. Please use this only for local
	 * debugging.
	 */
	public static boolean storeDebugInfo = false;

	/**
	 * For debugging. Illustrates the effects of informative indices. Not present when #storeDebugInfo is not set.
	 */
	public static Collection<String> recomputedMethodIdentifiersInLastIteration = Collections.emptyList();

	/** Performance monitors for logging and performance measurements. */
	private Map<String, PerformanceMonitor> performanceMonitors;

	public static final String FINDINGS_GROUP = "Taint Propagation";

	/**
	 * Starts the given performance monitor.
	 *
	 * @param name
	 *            the name of the monitor.
	 */
	private void startMonitor(String name) {
		CCSMAssert.isFalse(performanceMonitors.containsKey(name), "Trying to start an existing performance monitor");
		performanceMonitors.put(name, PerformanceMonitor.create());
	}

	/**
	 * Stops the given performance monitor.
	 */
	private void stopMonitor(String name) {
		CCSMAssert.isTrue(performanceMonitors.containsKey(name), "Trying to stop an unknown performance monitor");
		performanceMonitors.get(name).stop();
	}

	/**
	 * Logs the performance of this processor.
	 */
	private void logPerformance() {
		StringBuilder sb = new StringBuilder("Performance statistics (discarding entries with 0 seconds):\n");
		for (Map.Entry<String, PerformanceMonitor> entry : performanceMonitors.entrySet()) {
			if (!entry.getValue().isStopped()) {
				entry.getValue().stop();
			}

			// discard values that are registered as 0 seconds. We already know they don't have an impact on
			// runtime and consider them irrelevant for further analysis.
			if (entry.getValue().getSeconds() == 0) {
				continue;
			}

			sb.append("\t");
			sb.append(entry.getKey());
			sb.append(": ");
			sb.append(entry.getValue().getSeconds());
			sb.append(" seconds\n");
		}

		getLogger().debug(sb.toString());
	}

	@Override
	public ITokenResource process() throws SolmeRioException {
		// Terminate if there are no changes
		if (methodTaintGraphBarrierIndexDelta.isEmpty()) {
			// When the barrier delta is empty, an empty scope is returned and no findings are
			// produced. Performance monitors are never created in this case, so logPerformance
			// must not run here.
			return TokenElementIndexDeltaScope.createScope(contentIndex, Collections.emptyList(), false);
		}

		try {
			// Initial work
			performanceMonitors = new HashMap<>();

			// Index maintenance must run before the old graphs are collected. It removes outdated
			// and to-be-recomputed enriched entries, so what remains can be reused.
			Pair<Set<String>, Set<String>> potentiallyChangedGraphIds = performIndexMaintenance();
			Set<String> toBeRecomputedInThisIteration = potentiallyChangedGraphIds.getFirst();
			Set<String> toBeRecomputedForCommit = potentiallyChangedGraphIds.getSecond();

			// reuse the old graphs that are not recomputed
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs = getOldGraphsForUnchangedGraphIds(
					toBeRecomputedInThisIteration);

			// Ids without a taint graph are removed from the set in place. That set is also the
			// one stored as debug info below.
			removeUnknownKeys(toBeRecomputedInThisIteration);

			Queue<MethodTaintGraph> workQueue = createWorkQueue(toBeRecomputedInThisIteration);

			// main task, do the taint analysis
			performTaintAnalysis(enrichedMethodTaintGraphs, workQueue);

			if (storeDebugInfo) {
				recomputedMethodIdentifiersInLastIteration = toBeRecomputedInThisIteration;
			}

			// Convert findings
			return generateScopeWithFindings(toBeRecomputedForCommit);
		}
		finally {
			// Monitors still running are stopped inside logPerformance, so the loop monitor is
			// logged even if the analysis throws.
			logPerformance();
		}
	}

	private void performTaintAnalysis(Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs,
			Queue<MethodTaintGraph> workQueue)
			throws StorageException, SolmeRioException {

		int initialWorkQueueSize = workQueue.size();
		if (initialWorkQueueSize > 0) {
			// Overall work is only set for a non-empty queue. workDone is then counted once per
			// analyzed method, while methods handled in processCycle are not counted.
			setOverallWork(initialWorkQueueSize);
		}

		startMonitor("taintAnalysisLoop");
		int noChangeCounter = 0;

		MethodTaintGraphAnalyzer graphAnalyzer = new MethodTaintGraphAnalyzer(methodCallIndex, getLogger(), commit,
				options, this.maxPathsBetweenStatements);

		List<String> uniformPathsForSinkLocations = new ArrayList<>();

		while (!workQueue.isEmpty()) {
			MethodTaintGraph currentEntry = workQueue.poll();

			// This system property is read on every iteration, so per-item queue logging can be
			// toggled without changing configuration.
			if (Boolean.getBoolean(REMAINING_QUEUE_SIZE_LOG_CONFIG_OPTION)) {
				getLogger()
						.info("TaintAnalysis WorkQueue remaining: " + workQueue.size() + " of " + initialWorkQueueSize
								+ " Current: " + currentEntry.getMethodIdentifier());
			}

			try {
				noChangeCounter = processMethodTaintGraph(graphAnalyzer, enrichedMethodTaintGraphs, workQueue,
						noChangeCounter, currentEntry);

				// store the results...
				if (enrichedMethodTaintGraphs.containsKey(currentEntry.getMethodIdentifier())) {
					MethodTaintGraphWithPaths enrichedMethodTaintGraph = enrichedMethodTaintGraphs
							.get(currentEntry.getMethodIdentifier());

					enrichedMethodTaintGraphIndex.setValue(currentEntry.getMethodIdentifier(),
							enrichedMethodTaintGraph);
					uniformPathsForSinkLocations.addAll(enrichedMethodTaintGraph.getUniformPathsOfSinks());
				}
				else {
					enrichedMethodTaintGraphIndex.removeValue(currentEntry.getMethodIdentifier());
				}

			}
			catch (OutOfMemoryError | StackOverflowError e) {
				getLogger().error("Memory error while processing graph " + currentEntry.getMethodIdentifier());
				throw e;
			}
		}

		stopMonitor("taintAnalysisLoop");
	}

	private Map<String, MethodTaintGraphWithPaths> getOldGraphsForUnchangedGraphIds(
			Set<String> potentiallyChangedGraphIds) throws StorageException {
		return enrichedMethodTaintGraphIndex.getAllEntries()
				.stream().filter(x -> !potentiallyChangedGraphIds.contains(x.getFirst()))
				.map(pair -> new Pair<String, MethodTaintGraphWithPaths>(pair.getFirst(),
						(MethodTaintGraphWithPaths) pair.getSecond()))
				.collect(PairList.toPairList())
				.toMap();
	}

	private LinkedList<MethodTaintGraph> createWorkQueue(Set<String> graphIds) throws StorageException {
		return new LinkedList<>(methodTaintGraphIndex.getAllEntries()
				.toMap()
				.entrySet()
				.stream()
				.filter(entry -> graphIds.contains(entry.getKey()))
				.sorted((entry1, entry2) -> entry1.getKey().compareTo(entry2.getKey()))
				.map(Map.Entry::getValue)
				.collect(Collectors.toList()));
	}

	private void removeUnknownKeys(Set<String> graphIds) throws StorageException {
		Set<String> knownKeys = new HashSet<>(methodTaintGraphIndex.getAllKeys());
		Set<String> unknownKeys = CollectionUtils.differenceSet(graphIds, knownKeys);
		graphIds.removeAll(unknownKeys);
		unknownKeys.stream().forEach(id -> {
			getLogger().debug("Did not find TaintGraph for method: " + id);
		});
	}

	/**
	 * Processing of an item of the workQueue. Analyses the individual method.
	 */
	private int processMethodTaintGraph(MethodTaintGraphAnalyzer graphAnalyzer,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs, Queue<MethodTaintGraph> workQueue, int noChangeCounter, MethodTaintGraph currentEntry) throws StorageException {
		String currentMethodId = currentEntry.getMethodIdentifier();

		if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
			getLogger().debug("TaintAnalysis: processing " + currentMethodId);
		}

		Set<String> callees = new HashSet<>(
				methodCallIndex.getCalledMethods(Arrays.asList(currentMethodId)).get(0));
		// The callee list comes from the call index, so only direct callees still waiting in the
		// queue defer this method; callees already processed or never queued do not block it.
		boolean existsUnAnalyzedCallee = !callees.isEmpty() && workQueue.stream()
				.map(entry -> entry.getMethodIdentifier())
				.filter(methodName -> callees.contains(methodName)).findAny().isPresent();

		if (existsUnAnalyzedCallee) {
			// Re-adding at the tail makes the queue a retry loop. Other entries get analyzed
			// first, and this method is retried after its callees.
			workQueue.add(currentEntry);
			noChangeCounter++;

			// If we hit a Cycle start processing the "rest" of the work queue:
			// all nodes calling and above the methodCycle node: process them in the cycles
			// fix point, because otherwise they wont terminate at all;
			if (noChangeCounter >= workQueue.size()) {
				processCycle(graphAnalyzer, enrichedMethodTaintGraphs, workQueue);
			}

		}
		else {
			// Any successful analysis resets the deferral count, so a cycle is only declared after
			// a full pass over the queue with no progress.
			noChangeCounter = 0;
			graphAnalyzer.processMethodTaintGraph(currentEntry, enrichedMethodTaintGraphs);

			if (enrichedMethodTaintGraphs.containsKey(currentMethodId)) {
				// Recording the direct callees as influencing methods is what lets
				// buildCallingGraphIdentifierClosure schedule this graph again when one of them
				// changes in a later commit.
				enrichedMethodTaintGraphs.get(currentMethodId).getInfluencingMethodIdentifiers().addAll(callees);
			}
			workDone(1);
		}
		return noChangeCounter;
	}

	/**
	 * Analyze all methods in the loop and above. (The work queue of a cycle often contains methods that call the cycle, but are currently not part of
	 * the cycle)
	 */
	private void processCycle(MethodTaintGraphAnalyzer graphAnalyzer,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs, Queue<MethodTaintGraph> workQueue)
			throws StorageException {

		PairList<String, ArrayList<String>> inverseCallIndexMap = inverseMethodCallIndex.getAllEntries();

		// Entries with empty caller lists are filtered out because the inverse index keeps keys
		// for methods that have no callers. Without this filter, uncalled methods would count as
		// called.
		Set<String> calledMethods = inverseCallIndexMap.stream()
				.filter(calledBy -> !calledBy.getSecond().isEmpty()) // inverseMethodCallIndex will return empty lists.
				.map(calledBy -> calledBy.getFirst())
				.collect(Collectors.toSet());

		// Methods in the work queue that are not called by any other method
		List<MethodTaintGraph> topMethods = workQueue.stream()
				.filter(entry -> !calledMethods.contains(entry.getMethodIdentifier()))
				.collect(Collectors.toList());

		for (MethodTaintGraph topMethod : topMethods) {
			String currentTopMethodId = topMethod.getMethodIdentifier();

			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				getLogger().debug("TaintAnalysis: processing above-cycle method " + currentTopMethodId);
			}
			graphAnalyzer.processMethodTaintGraph(topMethod, enrichedMethodTaintGraphs);
			if (enrichedMethodTaintGraphs.containsKey(currentTopMethodId)) {
				enrichedMethodTaintGraphIndex.setValue(currentTopMethodId,
						enrichedMethodTaintGraphs.get(currentTopMethodId));
			}
		}

		// Use a fallback now.
		// At least one of the entries is included in cycle.
		String methodNames = workQueue
				.stream()
				.map(graph -> graph.getMethodIdentifier())
				.collect(Collectors.joining("\n"));

		getLogger().warn(
				"Found recursive cycles. These " + workQueue.size() + " methods are in the cycle or call it:\n "
						+ methodNames + "\n Partially handled " + topMethods.size()
						+ " methods that invoke the cycle, then aborted the analysis.");

		// Clearing the queue ends the main loop. Cycle members themselves are never analyzed; only
		// queued methods that no method calls were processed above.
		workQueue.clear();
	}


	/** Converts the given enriched taint graphs to a scope with findings. */
	private ITokenResource generateScopeWithFindings(Collection<String> potentiallyChangedGraphIds)
			throws StorageException, SolmeRioException, AssertionError {
		Map<ETaintSinkType, Set<String>> sanitizersBySinkType = readSanitizerPatterns(this.sanitizerPatterns);

		Set<String> uniformPathsOfPotentiallyChangedGraphs = potentiallyChangedGraphIds.stream()
				.map(graphId -> MethodTaintGraphIndex.getUniformPathFromMethodIdentifier(graphId))
				.collect(Collectors.toSet());

		ITokenResource scope = TokenElementIndexDeltaScope.createScope(contentIndex,
				new ArrayList<>(uniformPathsOfPotentiallyChangedGraphs), false);

		// Enriched graphs are looked up by uniform path prefix, so every graph in a changed file
		// is reported, not only the changed graphs.
		for (String potentiallyChangedUniformPath : uniformPathsOfPotentiallyChangedGraphs) {
			for (MethodTaintGraph enrichedGraph : this.enrichedMethodTaintGraphIndex
					.getEntriesStartingWith(potentiallyChangedUniformPath)
					.extractSecondList()) {
				CCSMAssert.isTrue(enrichedGraph instanceof MethodTaintGraphWithPaths,
						"Found enriched method taint graph without paths");

				for (Map.Entry<Pair<TaintGraphSource, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> taintPathsEntry : ((MethodTaintGraphWithPaths) enrichedGraph)
						.getTaintPaths().entrySet()) {
					List<List<TaintGraphReferenceBase>> filteredPaths = filterUnsanitizedPaths(
							taintPathsEntry.getValue(), sanitizersBySinkType);
					if (!filteredPaths
							.isEmpty()) {
						createFinding(taintPathsEntry.getKey().getFirst(), taintPathsEntry.getKey().getSecond(), scope,
								filteredPaths);
					}
				}
			}
		}

		return scope;
	}

	/** Creates a map of finding rule to sanitizer Method Patterns. */
	private Map<ETaintSinkType, Set<String>> readSanitizerPatterns(ArrayList<String> sanitizerPatterns) {
		Map<String, ETaintSinkType> nameToSinkType = new HashMap<>();
		Map<ETaintSinkType, Set<String>> patternMap = new HashMap<>();

		// 1. Create an empty pattern set for each sink type.
		for (ETaintSinkType type : ETaintSinkType.values()) {
			patternMap.put(type, new HashSet<>());
			nameToSinkType.put(type.name(), type);
		}

		// 2. Read the user input
		for (String pattern : sanitizerPatterns) {
			// Patterns take the form "SINKTYPE:methodName" or just "methodName". Example:
			// "SQL:escape" adds escape to the SQL type only, while "escape" adds it to every sink
			// type. The name is taken after the last colon, but the type is the text before the
			// first colon.
			String methodName = StringUtils.getLastPart(pattern, ":").trim();
			int colonIndex = pattern.indexOf(":");

			if (colonIndex == -1) {
				// no colon: applies to all groups
				for (ETaintSinkType type : ETaintSinkType.values()) {
					patternMap.get(type).add(methodName);
				}

			}
			else {
				String typeName = pattern.substring(0, colonIndex);

				// With a colon: Now we lookup the sink type.
				if (nameToSinkType.containsKey(typeName)) {
					patternMap.get(nameToSinkType.get(typeName)).add(methodName);
				}
				else {
					getLogger().warn("Unknown Sink type name in sanitizer pattern: " + typeName);
				}
			}
		}

		return patternMap;
	}

	/**
	 * Returns the paths that contain no sanitizer call for the type of their sink, sorted by their string
	 * representation.
	 */
	private static List<List<TaintGraphReferenceBase>> filterUnsanitizedPaths(
			Set<List<TaintGraphReferenceBase>> taintPaths, Map<ETaintSinkType, Set<String>> sanitizersBySinkType) {
		if (taintPaths == null) {
			return Collections.emptyList();
		}

		List<List<TaintGraphReferenceBase>> filteredPaths = new ArrayList<>();
		for (List<TaintGraphReferenceBase> path : taintPaths) {
			// Every path must end in its sink. The sink's type selects which sanitizer set
			// applies.
			CCSMAssert.isInstanceOf(path.get(path.size() - 1), TaintGraphSink.class);
			TaintGraphSink sink = (TaintGraphSink) path.get(path.size() - 1);

			boolean skipPath = false;
			// Only method call return values are checked, so a sanitizer whose result is not on
			// the path does not sanitize it.
			for (TaintGraphReferenceBase pathNode : path) {
				if (!(pathNode instanceof MethodCallReturnValueReference)) {
					continue;
				}
				MethodCallReference callReference = ((MethodCallReturnValueReference) pathNode)
						.getMethodCallReference();
				if (isSanitizerCall(callReference, sanitizersBySinkType.get(sink.getSinkType()))) {
					skipPath = true;
					break;
				}
			}
			if (!skipPath) {
				filteredPaths.add(path);
			}
		}
		// Sorting by string form gives a stable path order in findings, because the input set has
		// no defined order.
		Collections.sort(filteredPaths, (pathA, pathB) -> pathA.toString().compareTo(pathB.toString()));
		return filteredPaths;
	}

	private static boolean isSanitizerCall(MethodCallReference callReference, Set<String> sanitizers) {
		// Matching uses the exact method name only, without the declaring type.
		if (sanitizers.contains(callReference.getMethodName())) {
			return true;
		}

		return false;
	}

	/**
	 * Perform index maintenance on {@link #methodTaintGraphIndex} and {@link #enrichedMethodTaintGraphIndex}.
	 *
	 * @return a pair containing the set of identifiers to compute in this iteration, and the set that will need re-computation for the commit.
	 */
	private Pair<Set<String>, Set<String>> performIndexMaintenance() throws StorageException {
		// Scan the methodTaintGraphIndex for current entries (knowing the deltas can be misleading; we need to know the set of valid entries)
		Pair<Set<String>, Set<String>> allAndNewEntries = scanMethodTaintGraphIndexEntries(methodTaintGraphIndex);
		Pair<Set<String>, Set<String>> allAndNewEnrichedEntries = scanMethodTaintGraphIndexEntries(
				enrichedMethodTaintGraphIndex);

		Set<String> allTaintGraphIds = allAndNewEntries.getFirst();
		Set<String> allEnrichedTaintGraphIds = allAndNewEnrichedEntries.getFirst();
		Set<String> newTaintGraphIds = allAndNewEntries.getSecond();
		Set<String> newEnrichedTaintGraphIds = allAndNewEnrichedEntries.getSecond();

		// 1. Delete the outdated graphIds
		Set<String> deletedGraphIds = CollectionUtils.differenceSet(allEnrichedTaintGraphIds, allTaintGraphIds);

		enrichedMethodTaintGraphIndex.removeValues(new ArrayList<>(deletedGraphIds));

		// Missing graphs are the ones that appear in the taint graph, but not in enriched taint graphs, disregarding the new ones.
		Set<String> missingEnrichedGraphs = CollectionUtils.differenceSet(allTaintGraphIds, allEnrichedTaintGraphIds,
				newTaintGraphIds);

		// 2. Compute the graphs to recompute - that is, needed (possibly delta-triggered) + missing
		Set<String> toBeRecomputedForCommit = buildCallingGraphIdentifierClosure(
				CollectionUtils.unionSet(newTaintGraphIds, deletedGraphIds, missingEnrichedGraphs));
		Set<String> doneGraphIds = newEnrichedTaintGraphIds;
		Set<String> todo = CollectionUtils.differenceSet(toBeRecomputedForCommit, doneGraphIds);

		// remove the enriched graphs that are recomputed in this processor
		enrichedMethodTaintGraphIndex.removeValues(new ArrayList<>(todo));

		getLogger().info("TaintGraphIndex Summary:\n" + allTaintGraphIds.size() + " taint graphs in total\n"
				+ deletedGraphIds.size() + " deleted graphs\n" + newTaintGraphIds.size() + " new graphs\n"
				+ missingEnrichedGraphs.size() + " missing enriched graphs (from previous)\n" + toBeRecomputedForCommit
						.size() + " graphs must be recomputed for commit\n  minus " + doneGraphIds.size()
				+ " which were already recomputed in a previous processor execution\n=> " + todo.size()
				+ " graphs to do in this processor");

		// First is the work for this run. Second is the whole commit's set, which is used to
		// decide which files get findings, so findings cover graphs finished in earlier runs too.
		return new Pair<>(todo, toBeRecomputedForCommit);
	}

	/**
	 * Scans the given {@link MethodTaintGraphIndex} for entries and returns all entry keys and the keys of the entries
	 * with the timestamp of the current commit.
	 */
	private Pair<Set<String>, Set<String>> scanMethodTaintGraphIndexEntries(
			MethodTaintGraphIndex methodTaintGraphIndex) throws StorageException {
		HashSet<String> allKeys = new HashSet<>();
		HashSet<String> currentEntryKeys = new HashSet<>();
		for (Pair<String, MethodTaintGraph> entry : methodTaintGraphIndex.getAllEntries()) {
			allKeys.add(entry.getFirst());
			// Timestamps equal to the commit mark entries written for this commit. Every other
			// entry counts as older.
			if (entry.getSecond().getTimestamp() == commit.getTimestamp()) {
				currentEntryKeys.add(entry.getFirst());
			}
		}
		return new Pair<>(allKeys, currentEntryKeys);
	}

	/**
	 * Builds a closure of all call-graph-identifiers that influence or calls any of the given modified or deleted methods.
	 */
	private Set<String> buildCallingGraphIdentifierClosure(Collection<String> changedMethods) throws StorageException {
		Set<String> callingGraphIdentifiers = new HashSet<>(changedMethods);

		// add the graphs that have a changed graph in the influencing set.
		callingGraphIdentifiers
				.addAll(enrichedMethodTaintGraphIndex.getAllEntries().stream()
						.filter(entry -> !CollectionUtils
								.intersectionSet(entry.getSecond().getInfluencingMethodIdentifiers(), changedMethods)
								.isEmpty())
						.map(entry -> entry.getFirst()).collect(Collectors.toSet()));

		Queue<String> worklist = new ArrayDeque<>();
		worklist.addAll(callingGraphIdentifiers);

		// This is a breadth-first walk over inverse calls that adds every transitive caller
		// exactly once. The contains check stops cycles from looping forever. Example: if C
		// changes and B calls C and A calls B, the result is {C, B, A}.
		while (!worklist.isEmpty()) {
			List<String> callingMethods = inverseMethodCallIndex.getValue(worklist.remove());
			// The inverse index may have no entry for a method, so null is treated as having no
			// callers.
			if (callingMethods == null) {
				callingMethods = Collections.<String> emptyList();
			}

			for (String callingMethod : callingMethods) {
				if (callingGraphIdentifiers.contains(callingMethod)) {
					continue;
				}

				callingGraphIdentifiers.add(callingMethod);
				worklist.add(callingMethod);
			}
		}

		return callingGraphIdentifiers;
	}

	/** Creates a finding in the given scope for all paths identified from source to sink. */
	private void createFinding(TaintGraphSource source, TaintGraphSink sink, ITokenResource scope,
			List<List<TaintGraphReferenceBase>> filteredPaths) {
		ITokenElement sinkElement = (ITokenElement) searchScopeRecursive(scope,
				resource -> resource instanceof ITokenElement && ((ITokenElement) resource).getUniformPath()
						.equals(sink.getLocation().getUniformPath()));

		// A sink whose file is not in the scope produces no finding; it is only logged.
		if (sinkElement == null) {
			getLogger().log(ELogLevel.ERROR,
					"Did not find an ITokenElement in scope for uniform path " + sink.getLocation().getUniformPath()
							+ ". Ignoring taint finding for sink " + sink + ".");
			return;
		}

		FindingReport report = NodeUtils.getFindingReport(NodeUtils.getRootNode(sinkElement));
		FindingCategory category = report.getOrCreateCategory("Dataflow");
		FindingGroup group = getOrCreateFindingGroup(category, sink);
		String message = sink.getFindingMessage(source);
		Finding finding = FindingUtils.createAndAttachFinding(group, message, sinkElement, sink.getLocation(),
				"Dataflow Findings");

		finding.setValue(EFindingKeys.STATEMENT_PATHS.toString(), mergeStatementPaths(filteredPaths));
		finding.getProperties().put("Rule name", sink.getSinkType().toString());
	}

	private static FindingGroup getOrCreateFindingGroup(FindingCategory category, TaintGraphSink sink) {
		return category.getOrCreateFindingGroup(TaintAnalysisConfiguration.getFindingGroupName(sink.getSinkType()));
	}

	/** Merges the given paths of the form of {@link TaintGraphReferenceBase} list-objects to {@link StatementPathElement}s. */
	private static List<StatementPathElement> mergeStatementPaths(List<List<TaintGraphReferenceBase>> filteredPaths) {
		List<StatementPathElement> statementPath = new ArrayList<>();
		Map<TaintGraphReferenceBase, Integer> refMap = new HashMap<>();
		for (List<TaintGraphReferenceBase> path : filteredPaths) {
			for (int i = 0; i < path.size(); ++i) {
				StatementPathElement pathElement;

				TaintGraphReferenceBase reference = path.get(i);
				// References shared by several paths become a single element. Predecessor indexes
				// join the paths into one graph. Example: paths A→B and A→C give elements A, B, C,
				// with B and C both having predecessor 0.
				if (refMap.containsKey(reference)) {
					pathElement = statementPath.get(refMap.get(reference));
				}
				else {
					pathElement = new StatementPathElement(new HashSet<>(), reference.getLocation(),
							reference.toFindingDescription());
					statementPath.add(pathElement);
					refMap.put(reference, statementPath.size() - 1);
				}

				if (i > 0) {
					// The previous reference was always registered in an earlier iteration, so
					// this lookup cannot miss.
					pathElement.addPredecessorPathElement(refMap.get(path.get(i - 1)));
				}
			}
		}
		return statementPath;
	}

	/**
	 * Performs a recursive search within the given element itself and its children (at any depth) for the first element matching the given matcher.
	 * Returns 'null' if no such element can be found.
	 *
	 * The current implementation uses breadth-first search.
	 */
	private static ITokenResource searchScopeRecursive(ITokenResource scope, Predicate<ITokenResource> predicate) {
		Deque<ITokenResource> worklist = new ArrayDeque<>();
		worklist.add(scope);
		// Breadth-first search finds a match at the shallowest depth first. The result is null
		// when nothing matches.
		while (!worklist.isEmpty()) {
			ITokenResource current = worklist.poll();
			if (predicate.test(current)) {
				return current;
			}
			if (current.hasChildren()) {
				worklist.addAll(Arrays.asList(current.getChildren()));
			}
		}
		return null;
	}

}
