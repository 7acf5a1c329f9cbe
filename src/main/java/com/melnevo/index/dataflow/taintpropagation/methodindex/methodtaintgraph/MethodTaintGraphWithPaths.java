package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

/**
 * A {@link MethodTaintGraph} enriched (by the global phase of the taint
 * analysis) with the complete paths between the roots and ends of its taint
 * flows, keyed by (root, end).
 */
public class MethodTaintGraphWithPaths extends MethodTaintGraph {

	private static final long serialVersionUID = 1L;

	/** The paths from root to end. */
	private final HashMap<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> paths;

	/** Constructor. */
	public MethodTaintGraphWithPaths(String methodIdentifier,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceGraph,
			Map<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> paths,
			long commitTimestamp) {
		super(methodIdentifier, influenceGraph, commitTimestamp);
		// Copied into a new map, so later changes to the caller's map are not seen here; the path
		// sets inside are shared, not copied.
		this.paths = new HashMap<>(paths);
	}

	/** Returns the paths from sources to sinks, keyed by (source, sink). */
	public Map<Pair<TaintGraphSource, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> getTaintPaths() {
		Map<Pair<TaintGraphSource, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> taintPaths = new HashMap<>();
		paths.forEach((key, value) -> {
			// Keys whose root is not a source or whose end is not a sink are dropped. The value
			// sets are the ones held in this graph, not copies.
			if (key.getFirst().getType() == EReferenceType.SOURCE && key.getSecond().getType() == EReferenceType.SINK) {
				taintPaths.put(new Pair<>((TaintGraphSource) key.getFirst(), (TaintGraphSink) key.getSecond()), value);
			}
		});
		return taintPaths;
	}

	/** Returns the uniform paths of the locations of all sinks reached by a taint path. */
	public Set<String> getUniformPathsOfSinks() {
		Set<String> uniformPaths = new HashSet<>();
		// Each uniform path is counted once, even if several sources reach the same sink; sinks
		// without a location are skipped.
		for (Pair<TaintGraphSource, TaintGraphSink> key : getTaintPaths().keySet()) {
			if (key.getSecond().getLocation() != null) {
				uniformPaths.add(key.getSecond().getLocation().getUniformPath());
			}
		}
		return uniformPaths;
	}

	/** Returns the paths from the given root to the given end (empty if none). */
	public Set<List<TaintGraphReferenceBase>> getPathsFromTo(TaintGraphReferenceBase from, TaintGraphReferenceBase to) {
		// The lookup needs both references to equal the stored pair. A missing entry gives an
		// immutable empty set.
		return paths.getOrDefault(new Pair<>(from, to), Collections.emptySet());
	}

	/** Returns the paths to sinks of this method that start at a reference matching the call input. */
	public Set<List<TaintGraphReferenceBase>> getSinkPathsDirectlyInfluencedBy(
			MethodCallInputValueReference callInputReference) {
		Set<List<TaintGraphReferenceBase>> sinkPaths = new HashSet<>();
		paths.forEach((key, value) -> {
			// Any kind of root may match here, not only sources. Paths from several matching roots
			// are merged, and duplicates collapse in the set.
			if (key.getSecond().getType() == EReferenceType.SINK
					&& callInputMatchesLocalReference(callInputReference, key.getFirst())) {
				sinkPaths.addAll(value);
			}
		});
		return sinkPaths;
	}
}
