package com.melnevo.index.dataflow.taintpropagation.analysisglobal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A map associating a pair&lt;TaintGraphReference, TaintGraphReference&gt; with a path between the two references.
 * The key pair contains the root of the path and the end of the path.
 */
public class TaintPathsMap {
	/** stores if the map reached its capacity */
	private boolean reachedPathsThreshold = false;

	/** <br/>
	 * The semantics: for TaintGraphReferences (A,B), a path a is in the set if a is a path from A to B. <br/>
	 * For example, consider the graph
	 * <p>{@code  1 --> 2 --> 3 --> 5 }<br/>
	 * The pathsFromToMap then looks like this: <br/>
	 * <p>[<1,2>:{ [1, 2]},  <1,3>: {[1, 2, 3]},  <1,5>: { [1, 2, 3, 5]},
	 * <p>		 <2,3>: { [2, 3]},    <2,5>: { [2, 3, 5]},
	 * <p>		 <3,5>: { [3, 5]}]
	 */
	private final HashMap<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>,
			Set<List<TaintGraphReferenceBase>>> pathsFromToMap;

	/**
	 * Inclusive-ish limit: addPath rejects only once a set already holds more than this, so a set
	 * can reach this value plus one.
	 */
	private final int maxPathsBetweenStatements;

	public TaintPathsMap(int maxPathsBetweenStatements) {
		pathsFromToMap = new HashMap<>();
		this.maxPathsBetweenStatements = maxPathsBetweenStatements;
	}

	private void initializeIfAbsent(Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> pathsKey) {
		// Copies the key pair so the stored key is independent of the caller's instance.
		pathsFromToMap.putIfAbsent(new Pair<>(pathsKey), new HashSet<>());
	}

	public boolean containsKey(Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> pathsKey) {
		return this.pathsFromToMap.containsKey(pathsKey);
	}

	/**
	 * Aggregates paths in the map to build complete paths from paths roots to path ends, with respect to the number
	 * of paths threshold.
	 * @return a complete map containing only pairs &lt;pathRoot, pathEnd&gt;
	 */
	public Map<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>,
			Set<List<TaintGraphReferenceBase>>> getCleanedUnmodifiableMap() {
		// Find pathStarts -- the only references that cannot be an endpoint for a complete target path
		// Note: The intermediate target nodes can be both starts and ends
		var keyFirsts = pathsFromToMap.keySet().stream().map(key -> key.getFirst()).collect(Collectors.toSet());
		// Starts are nodes that never appear as a key's second element; ends never appear as a
		// first one. Nodes in both are intermediate and are only passed through.
		var keySeconds = pathsFromToMap.keySet().stream().map(key -> key.getSecond()).collect(Collectors.toSet());
		Set<TaintGraphReferenceBase> pathStarts = CollectionUtils.differenceSet(keyFirsts, keySeconds);
		// Method call inputs are excluded as ends, so paths that stop there are not reported as
		// complete.
		Set<TaintGraphReferenceBase> pathEnds = CollectionUtils.differenceSet(keySeconds, keyFirsts).stream()
				.filter(reference -> reference.getType() != TaintGraphReferenceBase.EReferenceType.METHOD_CALL_INPUT)
				.collect(Collectors.toSet());
		Set<List<TaintGraphReferenceBase>> completePaths = new HashSet<>();
		for (TaintGraphReferenceBase pathStart : pathStarts) {
			// A fresh aggregator per root so its path cache and end counters do not carry over
			// between roots.
			var batchByPathStart_builder = new TaintPathsAggregator(maxPathsBetweenStatements, pathsFromToMap, pathEnds);
			completePaths.addAll(batchByPathStart_builder.addCompletePathsFromTo(pathStart));
			// Sticky: once any root hits the threshold, the flag stays set.
			reachedPathsThreshold |= batchByPathStart_builder.reachedPathsThreshold;
		}
		// Map up the complete paths just as the incomplete paths are mapped
		Map<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>,
				Set<List<TaintGraphReferenceBase>>> completePathsMap = new HashMap<>();
		for(List<TaintGraphReferenceBase> completePath : completePaths) {
			// Keys are recomputed from each path's first and last node, so only root-to-end pairs
			// appear, as in the raw map's layout.
			completePathsMap.putIfAbsent(new Pair<>(completePath.get(0), CollectionUtils.getLast(completePath)), new HashSet<>());
			completePathsMap.get(new Pair<>(completePath.get(0), CollectionUtils.getLast(completePath))).add(completePath);
		}
		return Collections.unmodifiableMap(completePathsMap);
	}


	/**
	 * Add a new path from one TaintGraphReference to another to the map, if there are not too many paths present yet.
	 * The amount of saved paths is limited to {@link #maxPathsBetweenStatements}. If too many paths are tried to be added,
	 * {@link #reachedPathsThreshold} is set to true.
	 */
	void addPath(Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> key, List<TaintGraphReferenceBase> path) {
		initializeIfAbsent(key);
		// Compared with >, so up to maxPathsBetweenStatements + 1 paths are kept; a duplicate path
		// is also refused once the set is full, yet still sets the flag.
		if (pathsFromToMap.get(key).size() > maxPathsBetweenStatements) { // too many paths were already collected, so no new paths can be added
			reachedPathsThreshold = true;
			return;
		}
		pathsFromToMap.get(key).add(path);
	}
	/**
	 * Add a new path from one TaintGraphReference to another to the map.
	 * The amount of saved paths is limited to {@link #maxPathsBetweenStatements}. If too many paths are tried to be added,
	 * {@link #reachedPathsThreshold} is set to true.
	 */
	void addPath(TaintGraphReferenceBase from, TaintGraphReferenceBase to, List<TaintGraphReferenceBase> path) {
		addPath(new Pair<>(from, to), path);
	}


	/**
	 * Constructs a path list, where tailNodes1 and tailNodes2 are merged.
	 * The node1 is added to the start of the resulting path.
	 * <p> tailNodes1 = [a b]
	 * <p> tailNodes2 = [c d]
	 * <p> path       = [node1 a b c d]
	 */
	public static List<TaintGraphReferenceBase> createPath(TaintGraphReferenceBase node1,
			List<TaintGraphReferenceBase> tailNodes1, List<TaintGraphReferenceBase> tailNodes2) {

		var extensibleSinkPath = new ArrayList<TaintGraphReferenceBase>();
		extensibleSinkPath.add(node1);
		// Result is a new mutable list; neither input list is modified or shared.
		extensibleSinkPath.addAll(tailNodes1); // TODO como evitar ter que fazer um addall?
		extensibleSinkPath.addAll(tailNodes2);
		return extensibleSinkPath;
	}

	/**
	 * Constructs a path from a single node
	 */
	public static List<TaintGraphReferenceBase> createPath(TaintGraphReferenceBase node) {

		var extensibleSinkPath = new ArrayList<TaintGraphReferenceBase>();
		extensibleSinkPath.add(node);
		return extensibleSinkPath;
	}

	/**
	 * Prints data on the map's: <br/>
	 * - number of keys <br/>
	 * - key with the largest set of paths <br/>
	 * - key with longest path <br/>
	 */
	public void printStatistics(PrintStream out) {
		out.println("PathsFromTo statistics: ");
		// Returns early so the key fields below are never printed as null for an empty map.
		if (pathsFromToMap.isEmpty()) {
			out.println("\tempty");
			return;
		}
		out.println("\t " + pathsFromToMap.size() + " key pairs");
		Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> keyForLongestPath = null;
		var longestPath = 0;
		Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> keyForLargestSet = null;
		var largestSetOfPathsForOneKeyPair = 0;
		for (Map.Entry<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> entry : pathsFromToMap.entrySet()) {
			Set<List<TaintGraphReferenceBase>> paths = entry.getValue();
			// Strict >, so on ties the first key met in HashMap iteration order wins.
			if (paths.size() > largestSetOfPathsForOneKeyPair) {
				largestSetOfPathsForOneKeyPair = paths.size();
				keyForLargestSet = entry.getKey();
			}
			for (List<TaintGraphReferenceBase> path : paths) {
				if (path.size() > longestPath) {
					longestPath = path.size();
					keyForLongestPath = entry.getKey();
				}
			}
		}
		out.println("\tLargest set of paths for one pair: " + largestSetOfPathsForOneKeyPair);
		out.println("\t\tfor pair: " + keyForLargestSet);
		out.println("\tLongest path: " + longestPath);
		out.println("\t\tfor pair: " + keyForLongestPath);
	}

	/**
	 * Returns true if there is a starting element for a path which ends in the given reference
	 */
	public boolean containsPathsTo(TaintGraphReferenceBase reference) {
		return pathsFromToMap.keySet().stream().anyMatch(key -> key.getSecond().equals(reference));
	}

	/**
	 * Returns a map containing the unfiltered influence set of the references.
	 */
	public HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getInfluenceMap() {
		var influenceMap = new HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>(); 
		// Rebuilds the cleaned map on each call, running the full aggregation and possibly setting
		// reachedPathsThreshold.
		for (Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> pathsKey : getCleanedUnmodifiableMap().keySet()) {
			influenceMap.putIfAbsent(pathsKey.getSecond(), new HashSet<TaintGraphReferenceBase>());
			// Inverts the map: each end node maps to the set of roots that reach it.
			influenceMap.get(pathsKey.getSecond()).add(pathsKey.getFirst());
		}
		return influenceMap;
	}

	/**
	 * Returns true if a path was attempted to be added, but no new paths can be added to {@link #pathsFromToMap}.
	 */
	public boolean isPathsThresholdReached() {
		return this.reachedPathsThreshold;
	}
}
