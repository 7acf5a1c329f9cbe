package org.solmerio.engine.index.configuration.project;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Builds the description of a trigger, i.e. a block to execute with its
 * parameters, scheduling parameters and index renamings, in the format read by
 * {@link TriggerCompiler}: header lines ({@link TriggerCompiler#HEADER_PREFIX})
 * for the block name, scheduling parameters, renamed and hidden indexes,
 * followed by the block parameters as "parameter.attribute = value" lines.
 */
public class TriggerBuilder {

	/** The block specification name. */
	private final String blockName;

	/** The block parameters ("parameter.attribute" and value) in order. */
	private final PairList<String, String> blockParameters = new PairList<>();

	/** The scheduling parameters by parameter name. */
	private final Map<String, String> schedulingParameters = new LinkedHashMap<>();

	/** The index renamings (original to new name). */
	private final Map<String, String> indexRenamings = new LinkedHashMap<>();

	/** The hidden optional indexes. */
	private final Set<String> hiddenIndexes = new LinkedHashSet<>();

	/** Constructor for the block with the given specification name. */
	public TriggerBuilder(String blockName) {
		this.blockName = blockName;
	}

	/** Constructor for the block implemented by the given class. */
	public TriggerBuilder(Class<?> blockClass) {
		// The block is named by the class's fully qualified name, so createTrigger uses the simple
		// class name.
		this(blockClass.getName());
	}

	/** Constructor for the block with the given specification name and concurrency. */
	public TriggerBuilder(String blockName, ETriggerConcurrency concurrency) {
		this(blockName);
		// The concurrency is stored as a scheduling parameter under the constant name.
		setSchedulingParameter(ESchedulingParameter.CONCURRENCY, concurrency.name());
	}

	/** Constructor for the block implemented by the given class with the given concurrency. */
	public TriggerBuilder(Class<?> blockClass, ETriggerConcurrency concurrency) {
		this(blockClass.getName(), concurrency);
	}

	/** Returns the block specification name. */
	public String getBlockName() {
		return blockName;
	}

	/** Sets the expected cost. */
	public TriggerBuilder setCost(ETriggerCost cost) {
		return setSchedulingParameter(ESchedulingParameter.COST, cost.name());
	}

	/** Sets a scheduling parameter (replacing an earlier value). */
	public TriggerBuilder setSchedulingParameter(ESchedulingParameter parameter, String value) {
		// The last value wins, but a replaced parameter keeps the position where it was first set.
		schedulingParameters.put(parameter.getParameterName(), value);
		return this;
	}

	/** Adds a block parameter value, e.g. ("connection.identifier", "repo"). */
	public TriggerBuilder addBlockParameter(String name, String value) {
		// Repeated names are allowed. Each value becomes its own line in call order, which is how
		// multi-valued parameters are passed.
		blockParameters.add(name, value);
		return this;
	}

	/** Adds a block parameter value for each of the values. */
	public TriggerBuilder addBlockParameters(String name, Collection<String> values) {
		for (String value : values) {
			addBlockParameter(name, value);
		}
		return this;
	}

	/** Adds two block parameter values (first and second name) for each pair. */
	public TriggerBuilder addPairListBlockParameter(String firstName, String secondName,
			PairList<String, String> pairs) {
		// Pairs are interleaved, e.g. (a, b), (c, d) with names "x.k" and "x.v" give x.k = a, x.v
		// = b, x.k = c, x.v = d.
		for (int i = 0; i < pairs.size(); ++i) {
			addBlockParameter(firstName, pairs.getFirst(i));
			addBlockParameter(secondName, pairs.getSecond(i));
		}
		return this;
	}

	/** Makes the trigger use the index with the new name instead of the original one. */
	public TriggerBuilder renameIndex(String originalName, String newName) {
		// Renaming the same original index again replaces the earlier new name.
		indexRenamings.put(originalName, newName);
		return this;
	}

	/** Makes the trigger not use the given optional index. */
	public TriggerBuilder hideOptionalIndex(String indexName) {
		hiddenIndexes.add(indexName);
		return this;
	}

	/** Creates the trigger description (see class comment). */
	public String toTriggerDescription() {
		StringBuilder builder = new StringBuilder();
		String header = TriggerCompiler.HEADER_PREFIX;
		// Order is block, scheduling parameters, renamings, hidden indexes, then block parameters.
		appendLine(builder, header + TriggerCompiler.BLOCK_KEY, blockName);
		schedulingParameters.forEach(
				(name, value) -> appendLine(builder, header + TriggerCompiler.SCHEDULING_KEY_PREFIX + name, value));
		indexRenamings.forEach(
				(original, renamed) -> appendLine(builder, header + TriggerCompiler.RENAME_KEY_PREFIX + original, renamed));
		// Each hidden index gets its own line, so the hide key repeats.
		hiddenIndexes.forEach(index -> appendLine(builder, header + TriggerCompiler.HIDE_KEY, index));
		for (int i = 0; i < blockParameters.size(); ++i) {
			appendLine(builder, blockParameters.getFirst(i), blockParameters.getSecond(i));
		}
		return builder.toString();
	}

	/**
	 * Appends a property line; line breaks in values are replaced by blanks and a null value is written empty, so
	 * the block receives no value.
	 */
	private static void appendLine(StringBuilder builder, String key, String value) {
		// Replacing line breaks keeps a value from spanning lines and being read as further
		// properties, e.g. "a\nb" becomes "a b". A null value gives "key = ".
		builder.append(key).append(" = ").append(StringUtils.replaceLineBreaks(StringUtils.emptyIfNull(value), " "))
				.append('\n');
	}
}
