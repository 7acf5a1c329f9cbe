package com.melnevo.index.dataflow.taintpropagation.analysisglobal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Incrementally collects sub-paths to build previously incomplete paths when requested
 */
class TaintPathsAggregator {

	/**
	 * Set once any end node gets more than maxPathsBetweenStatements combined paths; read by
	 * TaintPathsMap after the aggregator runs.
	 */
	boolean reachedPathsThreshold = false;
	/**
	 * Contains paths from node at key.getFirst() to node at key.getSecond(). Might not be complete.
	 */
	private HashMap<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> pathsFromToMap;

	private int maxPathsBetweenStatements;

	/**
	 * Contains the TaintGraphReferences at which complete paths end
	 */
	private Set<TaintGraphReferenceBase> pathEnds;

	/**
	 *  cache for the complete paths that starting from a node up to some specific end node.
	 */
	private HashMap<TaintGraphReferenceBase, Set<List<TaintGraphReferenceBase>>> completePathCache = new HashMap<>();

	/**
	 *  ignore set under which the entry in completePathCache for a node was computed.
	 */
	private HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> completePathCacheIgnoreNodes = new HashMap<>();

	 TaintPathsAggregator(int maxPathsBetweenStatements,
						 HashMap<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> pathsFromToMap,
						 Set<TaintGraphReferenceBase> pathEnds) {
		this.pathsFromToMap = pathsFromToMap;
		this.maxPathsBetweenStatements = maxPathsBetweenStatements;
		this.pathEnds = pathEnds;
	}


	/**
	 * Combines matching paths in pathsFromToMap with sub-paths in pathsFromToMap.
	 * @param pathStart the start of the returned paths
	 * @param ignoreNodes nodes which must not be encountered in a path. (Prevents creation of cycles)
	 */
	Set<List<TaintGraphReferenceBase>> addCompletePathsFromTo(TaintGraphReferenceBase pathStart, Set<TaintGraphReferenceBase> ignoreNodes) {
		// Find all (incomplete) paths that start from pathStart
		Set<List<TaintGraphReferenceBase>> completePaths = new HashSet<>();
		// Linear scan over all keys per call; the map is not indexed by start node.
		var startKeys = pathsFromToMap.keySet().stream().filter(key -> key.getFirst().equals(pathStart)).collect(Collectors.toSet());
		var pathsPerEndCounter = new CounterSet<TaintGraphReferenceBase>();
		for(var startKey : startKeys) {
			// Skips edges back into nodes already on the current path, so recursion over a cyclic
			// graph terminates.
			if(ignoreNodes.contains(startKey.getSecond())) {
				continue;
			}
			// An end node still falls through to the continuation step below, so paths passing
			// through it and ending further on are also built.
			if(pathEnds.contains(startKey.getSecond())) {
				for(var keyPath : pathsFromToMap.get(startKey)){
					completePaths.add(TaintPathsMap.createPath(pathStart, keyPath, Collections.singletonList(startKey.getSecond())));
				}
			}
			// Connect paths that stem from the end node of the incomplete path
			Set<List<TaintGraphReferenceBase>> continuingPaths = getPathsFrom(startKey.getSecond(),
					CollectionUtils.unionSet(Collections.singleton(pathStart), ignoreNodes));
			// A dead end contributes nothing beyond the complete paths already added above.
			if(continuingPaths.isEmpty()) {
				continue;
			}
			for(var continuingPath : continuingPaths){
				for(var keyPath : pathsFromToMap.get(startKey)){
					// The counter is per end node across all start keys of this call, so the limit
					// caps combined paths to one end, not paths per sub-path pair.
					pathsPerEndCounter.inc(CollectionUtils.getLast(continuingPath));
					if (pathsPerEndCounter.getValue(CollectionUtils.getLast(continuingPath)) > maxPathsBetweenStatements) {
						reachedPathsThreshold = true;
						// Keeps looping so every pair is still counted; only the path is dropped.
						continue;
					}
					var path = TaintPathsMap.createPath(pathStart, keyPath, continuingPath);
					completePaths.add(path);
				}
			}
		}
		return completePaths;
	}

	/**
	 * recursive call to addCompletePathsFromTo -- result is cached
	 * @param fromNode the start of the returned paths
	 * @param ignoreNodes nodes which must not be encountered in a path. (Prevents creation of cycles)
	 */
	private Set<List<TaintGraphReferenceBase>> getPathsFrom(TaintGraphReferenceBase fromNode, HashSet<TaintGraphReferenceBase> ignoreNodes) {
		 // The cache is keyed by node; a cached result is reused only under the same ignore set
		 // it was computed with.
		 if (this.completePathCache.containsKey(fromNode) && ignoreNodes.equals(this.completePathCacheIgnoreNodes.get(fromNode))){
			 return this.completePathCache.get(fromNode);
		 }
		 // Adds pathStart to the ignore set handed one level deeper, so each recursion level
		 // widens the cycle guard.
		 Set<List<TaintGraphReferenceBase>> paths = addCompletePathsFromTo(fromNode, ignoreNodes);
		 this.completePathCache.put(fromNode, paths);
		 this.completePathCacheIgnoreNodes.put(fromNode, new HashSet<>(ignoreNodes));
		 return paths;
	}
	/**
	 * Entry point for a path root: nothing is ignored yet.
	 */
	Set<List<TaintGraphReferenceBase>> addCompletePathsFromTo(TaintGraphReferenceBase pathStart) {
		return  addCompletePathsFromTo(pathStart, Collections.emptySet());
	}
}
