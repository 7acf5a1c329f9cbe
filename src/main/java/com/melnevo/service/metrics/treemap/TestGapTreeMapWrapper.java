package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.ETestGapState;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Wrapper class for a {@link MethodBasedTreeMapNode} which contains the number of methods per Test Gap state and the
 * ratio.
 */
public class TestGapTreeMapWrapper {
	private final MethodBasedTreeMapNode treemap;
	/**
	 * Counts how often each Test Gap state occurs.
	 */
	private final CounterSet<ETestGapState> stateCounter;
	private final double ratio;

	/**
	 * Requires the unserialized treemap and a counter for the amount of present states.
	 */
	public TestGapTreeMapWrapper(MethodBasedTreeMapNode treemap, CounterSet<ETestGapState> stateCounter,
									   double ratio) {
		this.treemap = treemap;
		this.stateCounter = stateCounter;
		this.ratio = ratio;
	}

	/**
	 * Serializes this wrapper to JSON.
	 */
	public String serializeToJson() {
		StringBuilder result = new StringBuilder("{");
		appendCounters(result, "stateCounter", stateCounter);
		MethodBasedTreeMapSerializationUtils.append(result, "ratio", ratio);
		MethodBasedTreeMapSerializationUtils.append(result, "treemap", treemap);
		// Removes the trailing comma written by the last append before the closing brace.
		result.deleteCharAt(result.length() - 1);
		return result.append("}").toString();
	}

	/** Appends a counter set to the JSON string. */
	private static void appendCounters(StringBuilder builder, String key, CounterSet<ETestGapState> counters) {
		MethodBasedTreeMapSerializationUtils.appendKey(builder, key);
		// Converts to a plain map so that JsonUtils writes state-to-count pairs; states that never
		// occurred are absent.
		Map<ETestGapState, Integer> map = counters.getKeys().stream()
				.collect(Collectors.toMap(Function.identity(), k -> counters.getValue(k)));
		builder.append(JsonUtils.serializeToJSON(map));
		builder.append(",");
	}

	public MethodBasedTreeMapNode getTreemap() {
		return treemap;
	}

	public CounterSet<ETestGapState> getStateCounter() {
		return stateCounter;
	}

	/**
	 * Returns the primitive field boxed; it is never null.
	 */
	public Double getRatio() {
		return ratio;
	}

}
