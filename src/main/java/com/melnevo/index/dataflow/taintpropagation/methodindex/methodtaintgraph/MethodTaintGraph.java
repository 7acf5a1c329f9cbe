/*
 * Holds one method's data flow result: a read-only map from each written reference to the
 * references that influence it, plus a growing set of influencing method identifiers. The static
 * clearLocalReferences builds such a map from a raw table. It computes memoized transitive
 * closures through buildClosuresMap and getInfluenceClosure, then drops local, call-return and
 * non-final entries and filters each influence set. Instance queries first map a callee's return
 * value or call input to a key of this graph by type, name or parameter index. They then read that
 * key's direct influences or the sinks that depend on it.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.assertj.core.util.Strings;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference.EReturnParameterType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphParameter.EParameterModifier;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;

/**
 * Represents the output of a data flow analysis of a method.
 */
public class MethodTaintGraph implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys are written references and each value is the set of references that influence the key.
	 * The constructor stores it wrapped as unmodifiable and rejects null values.
	 */
	private Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceGraph;

	/**
	 * Unlike the graph, this set grows after construction through addInfluencingMethodIdentifier
	 * and takes part in containsSameDataflowAs.
	 */
	private final Set<String> influencingMethodIdentifiers = new HashSet<>();

	/**
	 * Commit timestamp passed at construction and only read back through getTimestamp.
	 */
	private long timestamp;

	private String methodIdentifier;

	/**
	 * Returns the live set, so changes made by the caller alter this graph.
	 */
	public Set<String> getInfluencingMethodIdentifiers() {
		return influencingMethodIdentifiers;
	}

	public Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getInfluenceGraph() {
		return influenceGraph;
	}

	public void addInfluencingMethodIdentifier(String influencingMethodIdentifier) {
		this.influencingMethodIdentifiers.add(influencingMethodIdentifier);
	}

	public String getMethodIdentifier() {
		return methodIdentifier;
	}

	/**
	 * Constructs a MethodTaintGraph
	 */
	public MethodTaintGraph(String methodIdentifier,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceGraph, long commitTimestamp) {
		CCSMAssert.isNotNull(influenceGraph);
		this.timestamp = commitTimestamp;
		// A null value would break lookups such as getSinksDirectlyInfluencedBy, which iterates
		// the value of every sink key. The offending key is searched for only to name it in the
		// failure message.
		if (influenceGraph.containsValue(null)) {
			Entry<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> faultyEntry = influenceGraph.entrySet().stream()
					.filter(entry -> entry.getValue() == null).findAny().get();
			CCSMAssert.fail("TaintGraph initialized with " + faultyEntry.getKey() + " mapped to null.");
		}
		this.methodIdentifier = methodIdentifier;

		// the influence graph is not modified after construction
		this.influenceGraph = Collections.unmodifiableMap(influenceGraph);
	}

	/**
	 * Builds a table of the transitive influences in the given table, without local
	 * references, method call return values and references that are not final.
	 *
	 * @return the new table
	 */
	public static Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> clearLocalReferences(
			UnmodifiableMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> originalTable,
			UnmodifiableMap<String, TaintGraphReferenceBase> finalReferenceMap,
			Set<MethodCallReference> callsInMethod) {
		// All closures are computed first, so each kept key maps to every transitive influence,
		// not just the direct ones.
		Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> closuresMap = buildClosuresMap(originalTable,
				finalReferenceMap, callsInMethod);

		HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> newTable = new HashMap<>();

		for (Entry<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> entry : closuresMap.entrySet()) {
			TaintGraphReferenceBase key = entry.getKey();
			// LOCAL and METHOD_CALL_RETURN keys are always dropped, and FIELD, RETURN_VALUE and
			// PARAMETER keys stay only if they are final. Any other key type, such as SINK, is
			// kept.
			switch (key.getType()) {
			case LOCAL:
			case METHOD_CALL_RETURN:
				continue;
			case FIELD:
			case RETURN_VALUE:
			case PARAMETER:
				// finalReferenceMap is keyed by name, so the test runs on its values: the key
				// itself must be one of the final references.
				if (!finalReferenceMap.containsValue(key)) {
					continue;
				}
				break;
			default:
				break;
			}
			// The influence sets are filtered too, so locals and sinks reached through the closure
			// do not appear in the result.
			newTable.put(entry.getKey(), filterInfluences(finalReferenceMap, entry.getValue()));
		}

		return newTable;
	}

	private static HashSet<TaintGraphReferenceBase> filterInfluences(
			UnmodifiableMap<String, TaintGraphReferenceBase> finalReferenceMap,
			Set<TaintGraphReferenceBase> unfilteredInfluences) {
		// Builds a new mutable set of the influences that stay in the cleaned table and leaves the
		// input set unchanged.
		return new HashSet<>(unfilteredInfluences.stream().filter(new Predicate<TaintGraphReferenceBase>() {

			@Override
			public boolean test(TaintGraphReferenceBase ref) {
				switch (ref.getType()) {
				case FIELD:
					// A field influence stays if it is a final reference or its SSA index is the
					// literal "init"; other field versions are dropped.
					return finalReferenceMap.containsValue(ref) || ref.getSsaIndex().equals("init");
				case LOCAL:
				case RETURN_VALUE:
				case SINK:
					return false;
				// Parameters carrying EXPORTING are dropped, while parameters with other modifiers
				// or none are kept.
				case PARAMETER:
					return !((TaintGraphParameter) ref)
							.hasAnyModifierOf(TaintGraphParameter.EParameterModifier.EXPORTING);
				// Any other influence type, for example SOURCE or METHOD_CALL_RETURN, passes
				// through.
				default:
					return true;
				}
			}
		}).collect(Collectors.toSet()));
	}

	private static Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> buildClosuresMap(
			UnmodifiableMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> originalTable,
			UnmodifiableMap<String, TaintGraphReferenceBase> finalReferenceMap,
			Set<MethodCallReference> callsInMethod) {

		// closuresMap is the shared memo for every getInfluenceClosure call below, so a closure
		// cached by an earlier loop is reused by later ones. Each start point gets a new cycle
		// blocker because the blocker only tracks the current recursion path.
		Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> closuresMap = new HashMap<>(originalTable.size());

		for (TaintGraphReferenceBase finalReference : finalReferenceMap.values()) {
			getInfluenceClosure(finalReference, originalTable, closuresMap, new HashSet<>());
		}

		for (TaintGraphReferenceBase finalReference : originalTable.keySet()) {
			getInfluenceClosure(finalReference, originalTable, closuresMap, new HashSet<>());
		}

		for (MethodCallReference call : callsInMethod) {
			for (TaintGraphReferenceBase methodCallInfluence : call.getAllInfluencingParameters()) {
				getInfluenceClosure(methodCallInfluence, originalTable, closuresMap, new HashSet<>());
			}

			// getFieldReferences maps to pairs, and only the first element of each pair, the input
			// value reference, is used as a start point.
			Set<MethodCallInputValueReference> inputFields = call.getFieldReferences().values().stream()
					.map(ImmutablePair::getFirst).collect(Collectors.toSet());
			for (TaintGraphReferenceBase methodCallInfluence : inputFields) {
				getInfluenceClosure(methodCallInfluence, originalTable, closuresMap, new HashSet<>());
			}
		}
		return closuresMap;
	}

	private static Set<TaintGraphReferenceBase> getInfluenceClosure(TaintGraphReferenceBase reference,
			UnmodifiableMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> closuresMap,
			Set<TaintGraphReferenceBase> cycleBlocker) {

		// cycleBlocker holds the influences on the current recursion path. Meeting one of them
		// again closes a cycle, which adds nothing further.
		if (cycleBlocker.contains(reference)) {
			return Collections.emptySet();
		}

		if (closuresMap.containsKey(reference)) {
			return closuresMap.get(reference);
		}

		Set<TaintGraphReferenceBase> closure = new HashSet<>();

		Set<TaintGraphReferenceBase> directInfluences = influenceMap.get(reference);
		// A reference with no entry has no influences, and this empty result is not cached.
		if (directInfluences == null) {
			return Collections.emptySet();
		}

		// Depth-first walk in which each direct influence and its own closure join the result.
		// Example: with a influenced by {b} and b by {a}, closure(a) adds b, blocks b and recurses
		// into b. That call adds a, blocks a and gets nothing back from a because a is blocked. It
		// then caches {a} for b, and a ends with {a, b}.
		for (TaintGraphReferenceBase influence : directInfluences) {
			closure.add(influence);
			cycleBlocker.add(influence);
			closure.addAll(getInfluenceClosure(influence, influenceMap, closuresMap, cycleBlocker));
			cycleBlocker.remove(influence);
		}

		closuresMap.put(reference, closure);
		return closure;
	}

	/**
	 * Create new TaintGraph from earlier calculated information.
	 *
	 * @param referenceMap map from taint graph references to the set of references
	 *                     that influence them
	 *
	 * @return a new MethodTaintGraph for the given method
	 */
	public static MethodTaintGraph fromMap(String methodIdentifier,
			UnmodifiableMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> referenceMap, long commitTimestamp) {
		CCSMAssert.isNotNull(referenceMap);
		return new MethodTaintGraph(methodIdentifier, referenceMap, commitTimestamp);
	}

	/**
	 * Returns all parameters, fields and taint sources that directly influence the
	 * return value with the given returnValueReference. If the return value was not
	 * found in this MethodTaintGraph, an empty Optional is returned, except for
	 * assignee return values, for which an empty set is returned.
	 */
	public Optional<Set<TaintGraphReferenceBase>> getDirectReturnValueInfluences(
			MethodCallReturnValueReference returnValueReference) {
		// Resolves the key of this graph that stands for the callee's return value, then returns
		// that key's direct influences.
		Optional<TaintGraphReferenceBase> localReference = getLocalReferenceToCallReturnValue(returnValueReference);

		// an untracked assignee return value has no influences
		if (returnValueReference.getReturnValueType() == EReturnParameterType.ASSIGNEE && !localReference.isPresent()) {
			return Optional.of(Collections.emptySet());
		} else if (!localReference.isPresent()) {
			return Optional.empty();
		}

		Set<TaintGraphReferenceBase> influences = influenceGraph.get(localReference.get());
		if (influences == null) {
			return Optional.empty();
		}

		// Only direct PARAMETER, FIELD and SOURCE influences are returned; other types are
		// dropped, not followed further.
		return Optional.of(influences.stream().filter(influence -> EnumSet.of(EReferenceType.PARAMETER,
				EReferenceType.FIELD, EReferenceType.SOURCE).contains(influence.getType())).collect(Collectors.toSet()));
	}

	public Optional<TaintGraphReferenceBase> getLocalReferenceToCallReturnValue(
			MethodCallReturnValueReference returnValueReference) {
		TaintGraphReferenceBase localReference = null;

		// Each kind is looked up against the keys. ASSIGNEE resolves to the RETURN_VALUE key,
		// NAMED, RECEIVING, CHANGING and IMPORTING to a parameter by name, FIELD to a field by
		// name, and UNNAMED to a parameter by index. No match yields an empty Optional.
		switch (returnValueReference.getReturnValueType()) {
		case ASSIGNEE:
			localReference = getLocalReferenceToAssigneeReturnValue();
			break;
		case NAMED:
		case RECEIVING:
		case CHANGING:
		case IMPORTING:
			localReference = getLocalReferenceToParameterReturnValue(returnValueReference);
			break;
		case FIELD:
			localReference = getLocalReferenceToFieldReturnValue(returnValueReference);
			break;
		case UNNAMED:
			// unnamed parameters are identified by their index
			if (!StringUtils.isInteger(returnValueReference.getParameterId())) {
				break;
			}
			int parameterIndex = Integer.parseInt(returnValueReference.getParameterId());
			localReference = getLocalReferenceToUnnamedParameter(localReference, parameterIndex);
			break;
		default:
			CCSMAssert.fail("unexpected callee return value reference type");
			break;
		}
		return Optional.ofNullable(localReference);
	}

	private TaintGraphReferenceBase getLocalReferenceToUnnamedParameter(TaintGraphReferenceBase localReference,
			int parameterIndex) {
		// If several parameter keys share the index, findAny returns any one of them. The
		// reference passed in, null from the caller, comes back when none matches.
		Optional<TaintGraphParameter> parameterAtIndex = influenceGraph.keySet().stream()
				.filter(entry -> entry.getType() == EReferenceType.PARAMETER)
				.map(entry -> (TaintGraphParameter) entry)
				.filter(entry -> entry.getParameterIndex() == parameterIndex).findAny();
		if (parameterAtIndex.isPresent()) {
			localReference = parameterAtIndex.get();
		}
		return localReference;
	}

	private TaintGraphReferenceBase getLocalReferenceToParameterReturnValue(
			MethodCallReturnValueReference returnValueReference) {
		Optional<TaintGraphReferenceBase> optionalLocalReturnValue = influenceGraph.keySet().stream()
				.filter(entry -> entry.getType() == EReferenceType.PARAMETER
						&& entry.getReferenceName().equals(returnValueReference.getParameterId()))
				.findAny();
		if (optionalLocalReturnValue.isPresent()) {
			return optionalLocalReturnValue.get();
		}
		return null;
	}

	private TaintGraphReferenceBase getLocalReferenceToFieldReturnValue(
			MethodCallReturnValueReference returnValueReference) throws AssertionError {
		// All matches are collected so that more than one field key with the name fails the
		// assertion instead of one being picked arbitrarily.
		List<TaintGraphReferenceBase> localReferences = influenceGraph.keySet().stream()
				.filter(entry -> entry.getType() == EReferenceType.FIELD
						&& entry.getReferenceName().equals(returnValueReference.getParameterId()))
				.collect(Collectors.toList());
		if (localReferences.isEmpty()) {
			return null;
		}
		if (localReferences.size() == 1) {
			return localReferences.get(0);
		}
		CCSMAssert.fail("found more than one reference to a field in a MethodTaintGraph");
		return null;
	}

	private TaintGraphReferenceBase getLocalReferenceToAssigneeReturnValue() {
		Optional<TaintGraphReferenceBase> optionalLocalReturnValue = influenceGraph.keySet().stream()
				.filter(entry -> entry.getType() == EReferenceType.RETURN_VALUE).findAny();
		TaintGraphReferenceBase localReference;
		if (optionalLocalReturnValue.isPresent()) {
			localReference = optionalLocalReturnValue.get();
		} else {
			localReference = null;
		}
		return localReference;
	}

	@Override
	public String toString() {
		String taintGraphEntries = Strings
				.join(influenceGraph.entrySet().stream().map(entry -> entry.toString()).collect(Collectors.toList()))
				.with("\n");
		return "\nTaintGraph for " + methodIdentifier + "\n" + taintGraphEntries;
	}

	/**
	 * @return All taint sinks in this method influenced by the given call input
	 *         reference.
	 */
	public Set<TaintGraphSink> getSinksDirectlyInfluencedBy(MethodCallInputValueReference callInputReference) {
		// Only sink keys are scanned. A sink counts if any of its direct influences, not its
		// transitive ones, matches the call input.
		Set<TaintGraphSink> allSinks = influenceGraph.keySet().stream()
				.filter(key -> key.getType() == EReferenceType.SINK).map(key -> (TaintGraphSink) key)
				.collect(Collectors.toSet());
		Set<TaintGraphSink> influencedSinks = new HashSet<>();
		for (TaintGraphSink sink : allSinks) {
			for (TaintGraphReferenceBase influence : influenceGraph.get(sink)) {
				if (callInputMatchesLocalReference(callInputReference, influence)) {
					influencedSinks.add(sink);
				}
			}
		}
		return influencedSinks;
	}

	protected static boolean callInputMatchesLocalReference(MethodCallInputValueReference callInputReference,
			TaintGraphReferenceBase localReference) throws AssertionError {
		// UNNAMED inputs match a parameter by index only if it carries IMPORTING or USING. NAMED
		// inputs match any parameter with that name whatever its modifiers, and FIELD inputs match
		// a field by name. Example: an UNNAMED input with id "1" matches a USING parameter of
		// index 1 but not one carrying only EXPORTING.
		switch (callInputReference.getInputValueType()) {
		case UNNAMED:
			// The parameter id must be an integer string here, because Integer.parseInt throws
			// NumberFormatException otherwise.
			int parameterIndex = Integer.parseInt(callInputReference.getParameterId());
			if (localReference.getType() == EReferenceType.PARAMETER) {
				TaintGraphParameter influenceParameter = (TaintGraphParameter) localReference;
				if (influenceParameter.hasAnyModifierOf(EParameterModifier.IMPORTING, EParameterModifier.USING)
						&& influenceParameter.getParameterIndex() == parameterIndex) {
					return true;
				}
			}
			break;

		case NAMED:
			String parameterName = callInputReference.getParameterId();
			if (localReference.getType() == EReferenceType.PARAMETER
					&& localReference.getReferenceName().equals(parameterName)) {
				return true;
			}
			break;
		case FIELD:
			String fieldName = callInputReference.getParameterId();
			if (localReference.getType() == EReferenceType.FIELD
					&& localReference.getReferenceName().equals(fieldName)) {
				return true;
			}
			break;

		default:
			CCSMAssert.fail("unexpected callee return value reference type");
			break;
		}
		return false;
	}

	/**
	 * Returns the one key with the given name, or null if there is none. The assertion makes a
	 * second key with that name a failure, so the graph may hold only one SSA version per output
	 * name.
	 */
	public TaintGraphReferenceBase getNewestOutputRefSSAof(String referenceName) {
		CCSMAssert.isTrue(
				influenceGraph.keySet().stream().filter(key -> key.getReferenceName().equals(referenceName))
						.count() <= 1,
				"found more than one SSA for a given reference name in a MethodTaintGraph!");
		for (TaintGraphReferenceBase outputRef : influenceGraph.keySet()) {
			if (outputRef.getReferenceName().equals(referenceName)) {
				return outputRef;
			}
		}
		return null;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * @param other the second TaintGraph
	 * @return True if the given TaintGraph contains the same information as this
	 *         MethodTaintGraph
	 */
	public boolean containsSameDataflowAs(MethodTaintGraph other) {
		if (other == null) {
			return false;
		}
		// The timestamp is not compared, so graphs from different commits that share method, graph
		// and influencing methods count as the same.
		return methodIdentifier.equals(other.methodIdentifier) && influenceGraph.equals(other.influenceGraph)
				&& influencingMethodIdentifiers.equals(other.influencingMethodIdentifiers);
	}
}
