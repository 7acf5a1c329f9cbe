/*
 * Computes, for one method's taint graph, the paths that lead into each reference the method
 * writes (sinks, call inputs, return value, fields, parameters) and stores them as a
 * MethodTaintGraphWithPaths in a map shared across methods and keyed by method id. Call inputs are
 * matched first against sink paths already stored for the possible callees. Then each written
 * reference is expanded backwards through a worklist of (influence, influenced) states. Call
 * returns are resolved through the callee graphs found in that shared map, so a callee contributes
 * only if its enriched graph was stored before this method is processed. A fresh TaintPathsMap per
 * method, capped at maxPathsBetweenStatements, collects the result.
 */
package com.melnevo.index.dataflow.taintpropagation.analysisglobal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

public class MethodTaintGraphAnalyzer {

	private MethodCallIndex methodCallIndex;
	private ISolmeRioLogger logger;
	private CommitDescriptor commit;
	private EnumSet<ETaintAnalysisOptions> options;
	/**
	 * Limit handed to each TaintPathsMap; once the map reports the limit was reached,
	 * processMethodTaintGraph logs that paths were ignored for the method.
	 */
	private final int maxPathsBetweenStatements;

	public MethodTaintGraphAnalyzer(MethodCallIndex methodCallIndex, ISolmeRioLogger logger, CommitDescriptor commit,
			EnumSet<ETaintAnalysisOptions> options, int maxPathsBetweenStatements) {
		this.maxPathsBetweenStatements = maxPathsBetweenStatements;
		this.methodCallIndex = methodCallIndex;
		this.logger = logger;
		this.commit = commit;
		this.options = options;
	}

	/**
	 * Enriches the given MethodTaintGraph by the paths from sinks/call-inputs to the current result object (return
	 * value/field/parameter).
	 */
	public void processMethodTaintGraph(MethodTaintGraph currentMethodTaintGraph,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs) {

		// Read before the try block so the catch clause can name the method in its log message.
		String methodId = currentMethodTaintGraph.getMethodIdentifier();
		try {

			// The keys of the influence graph are the references this method writes, and each maps
			// to the references that directly influence it; they are copied into a separate set
			// for iteration.
			Set<TaintGraphReferenceBase> methodOutReferences = new HashSet<>(currentMethodTaintGraph.getInfluenceGraph()
					.keySet());

			// paths map shall contain: (sink/call-reference, last element before sink/field/return/param) -> [paths...]
			assertMethodOutReferenceTypes(methodOutReferences, EReferenceType.SINK, EReferenceType.METHOD_CALL_INPUT,
					EReferenceType.RETURN_VALUE, EReferenceType.FIELD, EReferenceType.PARAMETER);

			// One paths map per processed method; it is filled by the call-input pass and then by
			// the out-reference walks, which reuse each other's entries.
			TaintPathsMap pathsFromToMap = new TaintPathsMap(maxPathsBetweenStatements);
			// method call inputs are handled before the other out references
			handleMethodCallInputs(currentMethodTaintGraph, enrichedMethodTaintGraphs, methodOutReferences,
					pathsFromToMap);

			// connect the remaining out references of the influence graph
			HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap = new HashMap<>();
			// Call inputs are walked here as well, so paths into them from this method's own
			// references are added to the sink paths recorded in the previous step.
			for (TaintGraphReferenceBase outReference : methodOutReferences) {
				handleMethodOutReference(outReference, currentMethodTaintGraph, enrichedMethodTaintGraphs,
						pathsFromToMap);
				if (!pathsFromToMap.containsPathsTo(outReference)) {
					// in case we are not influenced by anything make sure it is still persisted
					influenceMap.put(outReference, Collections.emptySet());
				}
			}
			// Applied after the placeholders so that any computed influences replace an empty
			// placeholder for the same key.
			influenceMap.putAll(pathsFromToMap.getInfluenceMap());
			// Replaces any earlier entry for this method id; later callers of this method find its
			// paths through this map.
			enrichedMethodTaintGraphs.put(
					methodId, new MethodTaintGraphWithPaths(methodId, influenceMap,
							pathsFromToMap.getCleanedUnmodifiableMap(), commit.getTimestamp()));
			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				getLogger().debug("\tfinished processing of " + methodId);
			}
			if (pathsFromToMap.isPathsThresholdReached()) {
				getLogger().info("Ignored paths during analysis of method taint graph " + methodId
						+ " (more than " + maxPathsBetweenStatements + " paths)");
			}
		} catch (Exception e) {
			getLogger().error("Exception while analyzing " + methodId, e);
		}
	}

	/**
	 * Fails with the whole reference set in the message if any reference has a type outside
	 * allowedTypes; an empty set always passes.
	 */
	private static void assertMethodOutReferenceTypes(Set<TaintGraphReferenceBase> references,
			EReferenceType... allowedTypes) throws AssertionError {
		EnumSet<EReferenceType> allowedTypesSet = EnumSet.noneOf(EReferenceType.class);
		allowedTypesSet.addAll(Arrays.asList(allowedTypes));
		CCSMAssert.isFalse(references.stream().filter(entry -> !allowedTypesSet.contains(entry.getType())).findAny()
				.isPresent(), "found some unexpected taint graph reference type in TaintGraph\n "
				+ references.toString());
	}

	/**
	 * Resolve inner paths of the given methodOutReference and record all the paths.
	 */
	private void handleMethodOutReference(TaintGraphReferenceBase outReference,
			MethodTaintGraph currentMethodTaintGraph,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs,
			TaintPathsMap pathsFromToMap) throws StorageException {

		// Worklist seeded with one state per direct influence of outReference, each paired with
		// outReference as the influenced side.
		Set<PropagationState> states = new HashSet<>();

		if (currentMethodTaintGraph.getInfluenceGraph().containsKey(outReference)) {
			states.addAll(PropagationState.generateStates(currentMethodTaintGraph.getInfluenceGraph().get(outReference),
					outReference));
		}

		Set<PropagationState> processedStates = new HashSet<>();
		while (!states.isEmpty()) {
			// An arbitrary element is taken, so the order in which states are expanded is not
			// fixed.
			PropagationState currentState = CollectionUtils.getAny(states);
			states.remove(currentState);

			// When paths into this influence were already recorded (by an earlier out reference or
			// state), only the direct edge is added with an empty intermediate path and the
			// influence is not expanded again.
			if (pathsFromToMap.containsPathsTo(currentState.influence)) {
				pathsFromToMap.addPath(currentState.toPair(), Collections.emptyList());
				processedStates.add(currentState);
				continue;
			}

			Set<PropagationState> newStates = processInfluence(currentMethodTaintGraph, enrichedMethodTaintGraphs,
					pathsFromToMap, currentState);

			// only enqueue states that were not processed yet
			for (PropagationState newState : newStates) {
				if (!processedStates.contains(newState)) {
					states.add(newState);
				}
			}
			// Marked after its successors were queued, so a successor equal to the current state
			// is still filtered only through the earlier contents of processedStates.
			processedStates.add(currentState);
		}
	}

	/**
	 * Represents the propagation state
	 */
	static class PropagationState {
		/** The source reference */
		private TaintGraphReferenceBase influence;

		/** The influenced reference */
		private TaintGraphReferenceBase influencedReference;

		/**
		 * Holds one edge of the backward walk: influence flows into influencedReference.
		 */
		public PropagationState(TaintGraphReferenceBase influence, TaintGraphReferenceBase influencedReference) {
			this.influence = influence;
			this.influencedReference = influencedReference;
		}

		public TaintGraphReferenceBase getInfluence() {
			return influence;
		}

		public TaintGraphReferenceBase getInfluencedReference() {
			return influencedReference;
		}

		/** Transforms object pairs into a state set */
		static Set<PropagationState> generateStates(Collection<? extends TaintGraphReferenceBase> influences,
				TaintGraphReferenceBase influencedReference) {
			// Builds one state per influence, all sharing influencedReference; an empty collection
			// yields an empty set.
			HashSet<PropagationState> states = new HashSet<>();
			for (TaintGraphReferenceBase influence : influences) {
				states.add(new PropagationState(influence, influencedReference));
			}

			return states;
		}

		@Override
		public String toString() {
			return toPair().toString();
		}

		/** Converts state into a pair */
		private Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> toPair() {
			return new Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>(influence, influencedReference);
		}

	}

	/**
	 * Processes the next influence of the current state.
	 */
	private Set<PropagationState> processInfluence(MethodTaintGraph currentMethodTaintGraph,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs, TaintPathsMap pathsFromToMap,
			PropagationState state) throws StorageException {
		// Returns the states to expand next; types that end the walk return an empty set.
		switch (state.getInfluence().getType()) {
			case METHOD_CALL_RETURN:
				return handleCallReturnReference(state, currentMethodTaintGraph, enrichedMethodTaintGraphs,
						pathsFromToMap);

			// Sources and parameters are path starts: the direct edge is recorded once with an
			// empty intermediate path and nothing further is queued.
			case SOURCE:
			case PARAMETER:
				if (!pathsFromToMap.containsKey(state.toPair())) {
					pathsFromToMap.addPath(state.toPair(), Collections.emptyList());
				}
				break;

			case FIELD:
				return handleField(state, currentMethodTaintGraph, pathsFromToMap);

			// Sink and return-value influences add no path and queue no successors.
			case SINK:
				// nothing to do
				break;

			case RETURN_VALUE:
				// nothing to do
				break;

			case METHOD_CALL_INPUT:
				return handleMethodCallInputReference(state, currentMethodTaintGraph, pathsFromToMap);

			// Types without a case also end the walk; the warning is written only with detailed
			// taint logging enabled.
			default:
				if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
					getLogger().warn("missed some possible type in TaintAnalysisRunner loop: "
							+ state.getClass().getSimpleName());
				}
				break;
		}
		return CollectionUtils.emptySet();
	}

	/**
	 * Records the direct edge from the call input to its influenced reference, then continues
	 * backwards to whatever feeds the call input inside this method; without an influence-graph
	 * entry the walk stops there.
	 */
	private static Set<PropagationState> handleMethodCallInputReference(PropagationState state,
			MethodTaintGraph currentMethodTaintGraph, TaintPathsMap pathsFromToMap) {
		CCSMAssert.isInstanceOf(state.getInfluence(), MethodCallInputValueReference.class);
		Set<TaintGraphReferenceBase> influencesOnCallInput =
				currentMethodTaintGraph.getInfluenceGraph().get(state.getInfluence());

		if (!pathsFromToMap.containsKey(state.toPair())) {
			pathsFromToMap.addPath(state.toPair(), Collections.emptyList());
		}
		if (influencesOnCallInput != null) {
			return PropagationState.generateStates(influencesOnCallInput, state.getInfluence());
		}
		return CollectionUtils.emptySet();
	}

	/**
	 * Same scheme as for call inputs: record the direct edge once, then queue the references that
	 * write the field in this method's graph, if any.
	 */
	private static Set<PropagationState> handleField(PropagationState state,
			MethodTaintGraph currentMethodTaintGraph, TaintPathsMap pathsFromToMap) {
		CCSMAssert.isInstanceOf(state.getInfluence(), TaintGraphField.class);
		Set<TaintGraphReferenceBase> influencesOnField = currentMethodTaintGraph.getInfluenceGraph().
				get(state.getInfluence());

		if (!pathsFromToMap.containsKey(state.toPair())) {
			pathsFromToMap.addPath(state.toPair(), Collections.emptyList());
		}
		if (influencesOnField != null && !influencesOnField.isEmpty()) {
			return PropagationState.generateStates(influencesOnField, state.getInfluence());
		}

		return CollectionUtils.emptySet();
	}

	/**
	 * Turns each influence path on the call's return into a path ending at the state's influenced
	 * reference and queues the start of each path for further backward expansion.
	 */
	private Set<PropagationState> handleCallReturnReference(PropagationState state,
			MethodTaintGraph currentMethodTaintGraph, Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs,
			TaintPathsMap pathsFromToMap) throws StorageException {

		CCSMAssert.isInstanceOf(state.getInfluence(), MethodCallReturnValueReference.class);

		Set<List<TaintGraphReferenceBase>> influencePathsOnMethodCallReturn = getInfluencesOnMethodCallReturn(
				(MethodCallReturnValueReference) state.getInfluence(), currentMethodTaintGraph.getMethodIdentifier(),
				currentMethodTaintGraph.getInfluenceGraph(), enrichedMethodTaintGraphs);

		// find paths to direct influence of MethodCallReturn, thus pathFrom==directInfluence
		for (List<TaintGraphReferenceBase> influencePathOnMethodCallReturn : influencePathsOnMethodCallReturn) {
			// The first element becomes the recorded start, so it is not repeated inside the
			// intermediate path.
			TaintGraphReferenceBase pathStart = influencePathOnMethodCallReturn.get(0);

			List<TaintGraphReferenceBase> path = new ArrayList<>();
			// Example: for influence path [a, b, c] the entry keyed (a, influencedReference) gets
			// [b, c, callReturn].
			path.addAll(CollectionUtils.getRest(influencePathOnMethodCallReturn));
			path.add(state.getInfluence());

			TaintGraphReferenceBase pathEnd = state.getInfluencedReference();
			pathsFromToMap.addPath(new Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>(pathStart, pathEnd), path);
		}

		// The call return becomes the influenced side of the new states, so each path start is
		// later linked to it as well.
		return PropagationState.generateStates(
				influencePathsOnMethodCallReturn.stream().map(list -> list.get(0)).collect(Collectors.toSet()),
				state.getInfluence());
	}

	/**
	 * Records, for every call input this method writes, the sink paths in possible callees that
	 * this input reaches, keyed by (call input, sink).
	 */
	private void handleMethodCallInputs(MethodTaintGraph currentMethodTaintGraph, Map<String,
			MethodTaintGraphWithPaths> enrichedMethodTaintGraphs, Set<TaintGraphReferenceBase> methodOutReferences,
			TaintPathsMap pathsFromToMap)
			throws StorageException {
		Set<TaintGraphReferenceBase> callInputs = methodOutReferences.stream()
				.filter(ref -> ref.getType() == EReferenceType.METHOD_CALL_INPUT).collect(Collectors.toSet());
		for (TaintGraphReferenceBase callInput : callInputs) {
			Set<List<TaintGraphReferenceBase>> sinkPaths = getSinkPathsInfluencedBy(
					(MethodCallInputValueReference) callInput, currentMethodTaintGraph.getMethodIdentifier(),
					enrichedMethodTaintGraphs);
			for (List<TaintGraphReferenceBase> sinkPath : sinkPaths) {
				// The sink is the last element of each path; the cast relies on every sink path
				// ending in a TaintGraphSink.
				TaintGraphSink sink = (TaintGraphSink) CollectionUtils.getLast(sinkPath);
				// The intermediate path is everything before the sink; for a one-element path [s]
				// this records (callInput, s) with an empty list.
				pathsFromToMap.addPath(callInput, sink, sinkPath.subList(0, sinkPath.size() - 1));
			}
		}
	}

	/**
	 * Finds the sink paths in the possible callee graphs that are directly influenced by the given
	 * callInputReference.
	 * <p>
	 * The paths are not merged with currentMethodTaintGraph. But they serve as pre-calculated paths that will be
	 * processed by the caller-method
	 */
	private Set<List<TaintGraphReferenceBase>> getSinkPathsInfluencedBy(
			MethodCallInputValueReference callInputReference, String currentMethodId,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs) throws StorageException {
		// Sink paths from all possible callees are merged; identical lists coming from different
		// callees collapse into one entry.
		HashSet<List<TaintGraphReferenceBase>> sinkPaths = new HashSet<>();
		Set<MethodTaintGraph> calleeGraphs = getPossibleCallTargetGraphs(callInputReference.getMethodCallReference(),
				currentMethodId, enrichedMethodTaintGraphs);
		for (MethodTaintGraph calleeGraph : calleeGraphs) {
			if (calleeGraph == null) {
				continue;
			}
			// An enriched callee supplies full precomputed sink paths; any other graph only
			// supplies the sinks, each wrapped as a one-element path.
			if (calleeGraph instanceof MethodTaintGraphWithPaths) {
				Set<List<TaintGraphReferenceBase>> influencedCalleeSinkPaths = ((MethodTaintGraphWithPaths) calleeGraph)
						.getSinkPathsDirectlyInfluencedBy(callInputReference);
				sinkPaths.addAll(influencedCalleeSinkPaths);
			} else {
				Set<TaintGraphSink> influencedCalleeSinks = calleeGraph
						.getSinksDirectlyInfluencedBy(callInputReference);
				for (TaintGraphSink sink : influencedCalleeSinks) {
					sinkPaths.add(Collections.singletonList(sink));
				}
			}
		}

		return sinkPaths;
	}

	/**
	 * Finds the possible influence paths on the return value of the given method call, resolved via the possible
	 * callee graphs.
	 *
	 * @return the influence paths on the return value.
	 */
	private Set<List<TaintGraphReferenceBase>> getInfluencesOnMethodCallReturn(MethodCallReturnValueReference returnValue,
			String currentMethodId, Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> currentMethodTaintGraph,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs) throws StorageException {

		// Collects caller-side paths whose last element is the call's return value or that start
		// at a source.
		HashSet<List<TaintGraphReferenceBase>> influencePaths = new HashSet<>();
		Set<MethodTaintGraph> calleeGraphs = getPossibleCallTargetGraphs(returnValue.getMethodCallReference(),
				currentMethodId, enrichedMethodTaintGraphs);

		// if no callees are known, the call's influencing parameters are used unless unknown methods clear taints
		if (!options.contains(
				ETaintAnalysisOptions.ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS)
				&& calleeGraphs.isEmpty()) {
			for (TaintGraphReferenceBase influence : returnValue.getInfluencingParametersIfNoImplementingMethodKnown()) {
				// Marks each call-input reference as having an unknown callee; this changes the
				// shared reference object itself.
				if (influence.getType() == EReferenceType.METHOD_CALL_INPUT) {
					((MethodCallInputValueReference) influence).setCalleeUnknown(true);
				}
				influencePaths.add(TaintPathsMap.createPath(influence));
			}
		}
		for (MethodTaintGraph calleeGraph : calleeGraphs) {
			collectInfluencePathsFromCalleeGraph(returnValue, currentMethodTaintGraph, influencePaths, calleeGraph);
		}

		return influencePaths;
	}

	/**
	 * Maps callee-local input paths into the caller by prepending what influences their first
	 * element inside the current method.
	 */
	private void collectInfluencePathsFromCalleeGraph(MethodCallReturnValueReference returnValue,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> currentMethodTaintGraph,
			HashSet<List<TaintGraphReferenceBase>> influencePaths, MethodTaintGraph calleeGraph) {
		Set<List<TaintGraphReferenceBase>> localInputPaths = computeLocalInputPaths(returnValue, calleeGraph);

		for (List<TaintGraphReferenceBase> localInputPath : localInputPaths) {
			if (localInputPath.isEmpty()) {
				continue;
			}

			// Paths that start at a source need no caller-side influence and are kept unchanged.
			if (localInputPath.get(0).getType() == EReferenceType.SOURCE) {
				influencePaths.add(localInputPath);
				continue;
			}

			// One complete path per caller influence: local path [in, x, ret] with in influenced
			// by {p, q} gives [p, in, x, ret] and [q, in, x, ret].
			if (currentMethodTaintGraph.get(localInputPath.get(0)) != null) {
				for (TaintGraphReferenceBase localInfluence : currentMethodTaintGraph
						.get(localInputPath.get(0))) {
					ArrayList<TaintGraphReferenceBase> completePath = new ArrayList<>(localInputPath);
					completePath.add(0, localInfluence);
					influencePaths.add(completePath);
				}
			} else if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				getLogger().debug("MethodTaintGraph does not contain entry for key " + localInputPath);
			}
		}
	}

	/**
	 * Chooses among three cases from the callee's direct influences on the return value; empty
	 * lists added here are skipped by collectInfluencePathsFromCalleeGraph.
	 */
	private Set<List<TaintGraphReferenceBase>> computeLocalInputPaths(MethodCallReturnValueReference returnValue,
			MethodTaintGraph calleeGraph) {
		Optional<Set<TaintGraphReferenceBase>> optionalCalleeInfluences = calleeGraph
				.getDirectReturnValueInfluences(returnValue);
		Set<List<TaintGraphReferenceBase>> localInputPaths = new HashSet<>();

		// An absent result means the callee passes its input through, so the caller's input
		// reference before the call becomes a one-element path if one exists.
		if (!optionalCalleeInfluences.isPresent()) {
			// => callee method is transparent -> track previous input
			Optional<MethodCallInputValueReference> optionalCallerInputBeforeCall = returnValue
					.getCallerInputReferenceBeforeCall();

			if (optionalCallerInputBeforeCall.isPresent()) {
				localInputPaths.add(Collections.singletonList(optionalCallerInputBeforeCall.get()));
			} else {
				localInputPaths.add(Collections.emptyList());
			}
		} else if (optionalCalleeInfluences.get().isEmpty()) {
			// return never tainted
			localInputPaths.add(Collections.emptyList());
		} else {
			localInputPaths.addAll(getCalleePathFromInputsToReturnValue(returnValue, calleeGraph,
					optionalCalleeInfluences));
		}
		return localInputPaths;
	}

	/**
	 * Finds the local paths, which represent the influences on the return value from the perspective of the caller
	 */
	private Set<List<TaintGraphReferenceBase>> getCalleePathFromInputsToReturnValue(
			MethodCallReturnValueReference returnValue, MethodTaintGraph calleeGraph,
			Optional<Set<TaintGraphReferenceBase>> optionalCalleeInfluences) {
		Set<List<TaintGraphReferenceBase>> localInputPaths = new HashSet<>();
		// Enriched callees give full inner paths; otherwise the path only links the matching
		// caller inputs to the return value as [input, returnValue].
		if (calleeGraph instanceof MethodTaintGraphWithPaths) {
			getCalleePathFromInputsToReturnValue(returnValue, (MethodTaintGraphWithPaths) calleeGraph,
					optionalCalleeInfluences, localInputPaths);
		} else {
			// try using the call-site to build the path to the influences
			// returnValue <-> call <-> inputParameters -> calleeInfluences
			List<TaintGraphReferenceBase> callerInputs = returnValue.getMethodCallReference()
					.getCallerInputParametersFor(new ArrayList<>(optionalCalleeInfluences.get()));

			for (TaintGraphReferenceBase input : callerInputs) {
				List<TaintGraphReferenceBase> inputPath = new ArrayList<>();
				inputPath.add(input);
				inputPath.add(returnValue);
				localInputPaths.add(inputPath);
			}
		}
		return localInputPaths;
	}

	/**
	 * Fills localInputPaths with [callerInput, calleePath..., returnValue] for each callee
	 * influence and each stored callee path from it to the callee's own reference for the return
	 * value.
	 */
	private void getCalleePathFromInputsToReturnValue(MethodCallReturnValueReference returnValue,
			MethodTaintGraphWithPaths calleeGraph, Optional<Set<TaintGraphReferenceBase>> optionalCalleeInfluences,
			Set<List<TaintGraphReferenceBase>> localInputPaths) {

		// get reference in the callee's method-taint-graph
		Optional<TaintGraphReferenceBase> calleeReferenceToReturnValue = calleeGraph
				.getLocalReferenceToCallReturnValue(returnValue);
		// Without that callee-local reference no path can be built, so nothing is added.
		if (!calleeReferenceToReturnValue.isPresent()) {
			return;
		}

		for (TaintGraphReferenceBase calleeInfluence : optionalCalleeInfluences.get()) {
			for (List<TaintGraphReferenceBase> calleePath : calleeGraph
					.getPathsFromTo(calleeInfluence, calleeReferenceToReturnValue.get())) {
				// The call site maps the callee influence to caller input parameters; only the
				// first match is used.
				List<TaintGraphReferenceBase> callerInputs = returnValue.getMethodCallReference()
						.getCallerInputParametersFor(Collections.singletonList(calleeInfluence));
				if (!callerInputs.isEmpty()) {
					List<TaintGraphReferenceBase> inputPath = new ArrayList<>();
					// get matching input-parameter by call-site
					inputPath.add(callerInputs.get(0));
					inputPath.addAll(calleePath);
					inputPath.add(returnValue);
					localInputPaths.add(inputPath);
				} else {
					// Paths whose callee influence has no caller input at this call are skipped
					// with a warning.
					logger.warn("Did not find input reference for " + calleeInfluence + " at call "
							+ returnValue.getMethodCallReference());
				}
			}
		}
	}

	/**
	 * Returns the possible target(s) for a method call.
	 * <p>
	 * Returns a set containing the enriched method taint graph for all possible call targets.
	 */
	private Set<MethodTaintGraph> getPossibleCallTargetGraphs(MethodCallReference methodCallReference,
			String currentMethodId,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs) throws StorageException {

		// The index lists the identifiers called from the current method; a method without an
		// entry has no possible targets.
		ArrayList<String> calledMethods = methodCallIndex.getValue(currentMethodId);
		if (calledMethods == null) {
			getLogger().debug("found no called methods for " + currentMethodId);
			return Collections.emptySet();
		}
		// TODO consider using the BinaryRelation index instead
		List<String> targets = methodCallIndex.getValue(currentMethodId).stream().filter(
				calledIdentifier -> calledIdentifier.endsWith(methodCallReference.getCalledMethodIdentifier().toLowerCase()))
				.collect(Collectors.toList());

		// Targets whose enriched graph is not in the map yet are dropped, so the result may be
		// empty even when the index lists matching methods.
		return targets.stream().map(targetId -> enrichedMethodTaintGraphs.get(targetId))
						.filter(graph -> graph != null).collect(Collectors.toSet());
	}

	private ISolmeRioLogger getLogger() {
		return logger;
	}

}
