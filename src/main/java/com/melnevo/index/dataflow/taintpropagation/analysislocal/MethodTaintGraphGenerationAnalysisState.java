/*
 * Holds the dataflow fact for one control flow node: an influence map from each reference to the
 * references that influence it, and a map from variable names to their current reference. The
 * analysis creates empty states, merges predecessor states through join and out states through
 * addNewReferencesAndInfluences, then reads the exit state's maps and method call references to
 * build the taint graph. Merging never removes influence keys, it only adds entries or replaces
 * current references. Equality covers the node and both maps but not the method identifier.
 */
package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/** state for the dataflow analysis */
public class MethodTaintGraphGenerationAnalysisState {
	/*
	 * address/reference -->> influenced by
	 */
	private Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap;
	
	/*
	 * currentReferences indicate the current valid reference for a variable name
	 * name -->> reference
	 */
	private Map<String, TaintGraphReferenceBase> currentReferences;

	/**
	 * Node the state belongs to; its id names the versions created by joins, and it takes part in
	 * equals and hashCode.
	 */
	private ControlFlowNode node;
	private final String methodIdentifier;

	public String getMethodIdentifier() {
		return methodIdentifier;
	}

	/**
	 * Keeps the given maps as they are, without copying them.
	 */
	private MethodTaintGraphGenerationAnalysisState(Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap,
			Map<String, TaintGraphReferenceBase> currentReferences, ControlFlowNode node, String methodIdentifer) {
		this.currentReferences = currentReferences;
		this.influenceMap = influenceMap;
		this.node = node;
		this.methodIdentifier = methodIdentifer;
	}

	public MethodTaintGraphGenerationAnalysisState(ControlFlowNode node, String methodIdentifier) {
		this(new HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>(),
				new HashMap<String, TaintGraphReferenceBase>(), node, methodIdentifier);
	}

	/**
	 * Copies both maps into new HashMaps, but the influence sets are shared with the original, so
	 * adding to a set through one state also changes the other; only adding or replacing keys
	 * stays independent.
	 */
	public static MethodTaintGraphGenerationAnalysisState cloneFrom(MethodTaintGraphGenerationAnalysisState other) {
		Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap = new HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>();
		influenceMap.putAll(other.influenceMap);

		Map<String, TaintGraphReferenceBase> currentReferences = new HashMap<String, TaintGraphReferenceBase>();
		currentReferences.putAll(other.currentReferences);

		return new MethodTaintGraphGenerationAnalysisState(influenceMap, currentReferences, other.node,
				other.methodIdentifier);
	}

	/**
	 * Same shallow copy, moved to another node, which changes equality and the version suffix used
	 * by later joins.
	 */
	public static MethodTaintGraphGenerationAnalysisState cloneFrom(MethodTaintGraphGenerationAnalysisState other,
			ControlFlowNode node) {
		MethodTaintGraphGenerationAnalysisState newState = cloneFrom(other);
		newState.node = node;
		return newState;
	}

	/**
	 * join all states by adding each of them to a new empty state
	 * (this is what addNewReferencesAndInfluences does)
	 */
	static MethodTaintGraphGenerationAnalysisState join(List<MethodTaintGraphGenerationAnalysisState> states) {
		// The analysis's own join handles the empty list before calling here. The result takes
		// node and method identifier from the first state and merges each state in order, so a
		// name known to only one state adopts that state's reference.
		if (states.isEmpty()) {
			return null;
		}

		MethodTaintGraphGenerationAnalysisState joinedState = new MethodTaintGraphGenerationAnalysisState(
				states.get(0).node, states.get(0).methodIdentifier);
		for (MethodTaintGraphGenerationAnalysisState inState : states) {
			joinedState.addNewReferencesAndInfluences(inState);
		}

		return joinedState;
	}

	/**
	 * Unites, for each given reference, that reference and its direct influences, then adds the
	 * inputs themselves; an empty input gives an empty set.
	 */
	public Set<TaintGraphReferenceBase> getInfluencesRecursiveOn(Set<TaintGraphReferenceBase> references) {
		Set<TaintGraphReferenceBase> influences = new HashSet<TaintGraphReferenceBase>();

		for (TaintGraphReferenceBase reference : references) {
			influences.addAll(getInfluencesRecursiveOn(reference));
		}
		influences.addAll(references);

		return influences;
	}

	/**
	 * Looks one level deep only: the reference plus its own entry in influenceMap, without
	 * following those influences further; a reference with no entry yields a set holding just
	 * itself.
	 */
	public Set<TaintGraphReferenceBase> getInfluencesRecursiveOn(TaintGraphReferenceBase reference) {
		Set<TaintGraphReferenceBase> influences = new HashSet<TaintGraphReferenceBase>();
		influences.add(reference);
		influences.addAll(influenceMap.getOrDefault(reference, Collections.emptySet()));

		return influences;
	}

	/** this is the main join operation for dataflow */
	public boolean addNewReferencesAndInfluences(MethodTaintGraphGenerationAnalysisState inState) {
		boolean debug = false;

		if (debug) {
			System.out.println("\naddNewInfo");
			System.out.println(this);
			System.out.println("+");
			System.out.println(inState);
		}
		// Becomes true whenever a key, an influence or a current reference is added or replaced;
		// it is returned through addToOutState as the changed flag.
		boolean newInfo = false;

		/*
		 * first copy all given influences to the influences of this state
		 */
		for (Entry<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> inStateInfluenceEntry : inState.influenceMap
				.entrySet()) {

			// Fetched before the presence check, so for an absent key it is null and is replaced
			// by a new set registered under that key.
			Set<TaintGraphReferenceBase> influenceEntry = getInfluencesOn(inStateInfluenceEntry.getKey());
			if (!containsInfluenceOn(inStateInfluenceEntry.getKey())) {
				/*
				 * not found -> create new entry and add all given influences
				 */
				newInfo = true;
				influenceEntry = new HashSet<TaintGraphReferenceBase>();
				putInfluenceOn(inStateInfluenceEntry.getKey(), influenceEntry);
			}
			// addAll reports true only for a reference not already present, so merging an
			// identical state again leaves this step unchanged.
			newInfo |= influenceEntry.addAll(inStateInfluenceEntry.getValue());
		}

		/*
		 * second add all current references
		 */
		for (Entry<String, TaintGraphReferenceBase> inStateReferenceEntry : inState.currentReferences.entrySet()) {

			TaintGraphReferenceBase inStateCurrentReference = inStateReferenceEntry.getValue();
			// Per name there are four cases: no reference here (adopt the incoming one), the
			// incoming reference has no influence entry (record it as a possible influence), the
			// references are equal or already covered (nothing), or they differ (join them).
			if (containsReferenceFor(inStateReferenceEntry.getKey())) {

				TaintGraphReferenceBase currentReference = getReferenceFor(inStateReferenceEntry.getKey());

				// The incoming reference is added to the influences of this state's reference only
				// when that one has an entry; otherwise the name is left untouched.
				if (!inState.containsInfluenceOn(inStateCurrentReference)) {
					/* add the to be joined reference as an potential influence */
					if (containsInfluenceOn(currentReference)) {
						newInfo |= getInfluencesOn(currentReference).add(inStateCurrentReference);
					}

					continue;
				}

				if (!currentReference.equals(inStateCurrentReference)) {
					/**
					 * the reference should not already be influenced by all influences of the
					 * to-join-reference (otherwise we do not include the new other influences)
					 */
					if (!isInfluencedByAll(currentReference, inState.getInfluencesOn(inStateCurrentReference))) {
						/**
						 * find join precedence because of different reference classes
						 */
						newInfo = true;
						// Same reference class, or both field-like, leads to a new join reference;
						// newInfo is already true here even when the other branch changes nothing.
						if (currentReference.getClass().equals(inStateCurrentReference.getClass()) || 
						    (TaintAnalysisUtils.isFieldOrReturnValueForField(currentReference)
						    && TaintAnalysisUtils.isFieldOrReturnValueForField(inStateCurrentReference))) {
							/**
							 * create new reference, increase influence map and replace current reference
							 */

							/**
							 * create new object reference that is influenced by all previously
							 * involved objects
							 */

							TaintGraphReferenceBase newReference = currentReference.cloneWithNewSSA(node.getId() + "_join",null);

							// The join reference is versioned with the node id plus "_join", for
							// example "12_join" at node 12. Its influences are the union of the
							// current reference's influences, the incoming reference's influences
							// and any set already stored for an equal join reference, so repeated
							// joins at one node accumulate.
							Set<TaintGraphReferenceBase> currentRefInfluences = influenceMap.getOrDefault(currentReference,
									Collections.emptySet());
							// A parameter without influences counts as influenced by itself, so
							// the join reference still traces back to the parameter.
							if (currentRefInfluences.isEmpty()) {
								/** create self loop of parameter influence */
								if (currentReference.getType() == TaintGraphReferenceBase.EReferenceType.PARAMETER) {
									currentRefInfluences = Collections.singleton(currentReference);
								}
							}
							Set<TaintGraphReferenceBase> influenceSet = new HashSet<TaintGraphReferenceBase>();
							influenceSet.addAll(currentRefInfluences);
							influenceSet.addAll(inState.influenceMap.getOrDefault(inStateCurrentReference, Collections.emptySet()));
							influenceSet.addAll(influenceMap.getOrDefault(newReference, Collections.emptySet()));

							putInfluenceOn(newReference, influenceSet);
							// The name now points to the join reference, whose influences include
							// those of both previous references but, apart from the parameter self
							// loop, not the references themselves.
							putReferenceFor(inStateReferenceEntry.getKey(), newReference);

						} else {
							/* if there is a possible local reference, save local one*/
							if (inStateCurrentReference.getType() == TaintGraphReferenceBase.EReferenceType.LOCAL) {
								putReferenceFor(inStateReferenceEntry.getKey(), inStateCurrentReference);
							}
						}
					}
				}
			} else {
				/**
				 * not yet initalized: add all references of given state if not yet referenced
				 */
				newInfo = true;
				// we directly set the currentReference to the one found in the other state
				
				putReferenceFor(inStateReferenceEntry.getKey(), inStateCurrentReference);
			}
		}

		if (debug) {
			System.out.println("=");
			System.out.println(this);
			System.out.println("newInfo: " + newInfo);
		}

		return newInfo;
	}

	private boolean containsInfluenceOn(TaintGraphReferenceBase reference) {
		return influenceMap.containsKey(reference);
	}

	/**
	 * Returns false when the reference has no entry; otherwise true if its influences contain
	 * every given one, which also holds for an empty given set.
	 */
	private boolean isInfluencedByAll(TaintGraphReferenceBase reference,
			Set<TaintGraphReferenceBase> potentialInfluences) {
		if (containsInfluenceOn(reference)) {
			Set<TaintGraphReferenceBase> influences = getInfluencesOn(reference);
			return influences.containsAll(potentialInfluences);

		}
		return false;
	}

	/**
	 * Returns the live set or null; callers check containsInfluenceOn first, and changes to the
	 * returned set change this state.
	 */
	private Set<TaintGraphReferenceBase> getInfluencesOn(TaintGraphReferenceBase reference) {
		return influenceMap.get(reference);
	}

	public UnmodifiableMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getUnmodifiableInfluenceMap() {
		return CollectionUtils.asUnmodifiable(influenceMap);
	}

	/**
	 * Stores the given set itself, so later changes the caller makes to it show up in this state.
	 */
	public void putInfluenceOn(TaintGraphReferenceBase reference, Set<TaintGraphReferenceBase> influences) {
		influenceMap.put(reference, influences);
	}

	public UnmodifiableMap<String, TaintGraphReferenceBase> getUnmodifiableReferenceMap() {
		return CollectionUtils.asUnmodifiable(currentReferences);
	}

	public void putReferenceFor(String referenceName, TaintGraphReferenceBase reference) {
		currentReferences.put(referenceName, reference);
	}

	public boolean containsReferenceFor(String referenceName) {
		return currentReferences.containsKey(referenceName);
	}

	public TaintGraphReferenceBase getReferenceFor(String referenceName) {
		return currentReferences.get(referenceName);
	}

	/**
	 * Collects the current references of type FIELD and casts them, so every FIELD reference must
	 * be a TaintGraphField.
	 */
	public Set<TaintGraphField> getFieldReferences() {
		return currentReferences.entrySet().stream().map(entry -> entry.getValue()).filter(
				reference -> reference.getType() == TaintGraphReferenceBase.EReferenceType.FIELD).map(field -> (TaintGraphField)field).collect(Collectors.toSet());
	}

	@Override
	public String toString() {
		return currentReferences + "\n" + influenceMap;
	}

	@Override
	public int hashCode() {
		// Includes the node but not the method identifier, matching equals.
		return node.hashCode() + currentReferences.hashCode() + influenceMap.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MethodTaintGraphGenerationAnalysisState)) {
			return false;
		}
		MethodTaintGraphGenerationAnalysisState other = ((MethodTaintGraphGenerationAnalysisState) obj);
		return node.equals(other.node) && currentReferences.equals(other.currentReferences)
				&& influenceMap.equals(other.influenceMap);
	}

	/**
	 * Takes the influence keys of type METHOD_CALL_INPUT, casts them to
	 * MethodCallInputValueReference and collects their call references, so several inputs of one
	 * call give a single entry when their call references are equal.
	 */
	public Set<MethodCallReference> getMethodCallReferences() {
		return influenceMap.keySet().stream().filter(key -> 
		    key.getType() == TaintGraphReferenceBase.EReferenceType.METHOD_CALL_INPUT)
				.map(key -> (MethodCallInputValueReference) key).map(ref -> ref.getMethodCallReference())
				.collect(Collectors.toSet());
	}

	public int getCFGNodeId() {
		return node.getId();
	}
}
