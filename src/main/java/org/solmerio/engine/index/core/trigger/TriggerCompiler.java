package org.solmerio.engine.index.core.trigger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.driver.declaration.DeclarationAttribute;
import org.solmerio.engine.core.driver.declaration.DeclarationParameter;
import org.solmerio.engine.core.driver.declaration.ProcessorDeclaration;
import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.specification.BlockSpecification;
import org.solmerio.engine.core.driver.specification.BlockSpecificationAttribute;
import org.solmerio.engine.core.driver.specification.BlockSpecificationParameter;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Turns the trigger descriptions stored in the trigger index into {@link BlockTrigger}s.
 * <p>
 * A trigger description is a property text as read by the block executor ("key = value" lines giving the block
 * parameters, '#' lines are comments). The trigger's own settings are header lines starting with
 * {@value #HEADER_PREFIX}, which the property reader skips as comments:
 * <ul>
 * <li>{@value #HEADER_PREFIX}{@value #BLOCK_KEY} = name of the block specification (or processor class); defaults to
 * the trigger name</li>
 * <li>{@value #HEADER_PREFIX}{@value #SCHEDULING_KEY_PREFIX}&lt;parameter&gt; = value, for each
 * {@link ESchedulingParameter}</li>
 * <li>{@value #HEADER_PREFIX}{@value #RENAME_KEY_PREFIX}&lt;store&gt; = name of the store used instead</li>
 * <li>{@value #HEADER_PREFIX}{@value #HIDE_KEY} = store that is not opened (may occur several times)</li>
 * </ul>
 * The store accesses of a trigger are the block parameters (used by the block's processors) having a
 * {@link EStorageAccessAttribute} attribute; they must name stores of the project (or, for global access, global)
 * schema.
 */
public class TriggerCompiler {

	/** Prefix of the header lines of a trigger description. */
	public static final String HEADER_PREFIX = "#!";

	/** Header key of the block specification name. */
	public static final String BLOCK_KEY = "block";

	/** Header key prefix of scheduling parameters. */
	public static final String SCHEDULING_KEY_PREFIX = "schedule.";

	/** Header key prefix of store renamings. */
	public static final String RENAME_KEY_PREFIX = "rename.";

	/** Header key of hidden stores. */
	public static final String HIDE_KEY = "hide";

	/** Name of the block parameter receiving the commit. */
	private static final String COMMIT_PARAMETER = "commit";

	/** The schema of the project. */
	private final IndexSchema projectSchema;

	/** Loader of the block specifications. */
	private final SpecificationLoader specificationLoader;

	/** The global schema. */
	private final IndexSchema globalSchema;

	/** Constructor. */
	public TriggerCompiler(IndexSchema projectSchema, SpecificationLoader specificationLoader,
			IndexSchema globalSchema) {
		// Either schema may be null. Store accesses against a null schema are then not checked for
		// existence.
		this.projectSchema = projectSchema;
		this.specificationLoader = specificationLoader;
		this.globalSchema = globalSchema;
	}

	/**
	 * Compiles all triggers of a project (name and description) and computes the information depending on the other
	 * triggers (transitive stores and overall cost).
	 */
	public List<BlockTrigger> compile(PairList<String, String> triggerDescriptions) throws TriggerCompilationException {
		// All triggers are compiled before the transitive step, because the downstream relations
		// need every trigger of the project.
		List<BlockTrigger> triggers = new ArrayList<>();
		for (int i = 0; i < triggerDescriptions.size(); i++) {
			triggers.add(compileSingle(triggerDescriptions.getFirst(i), triggerDescriptions.getSecond(i)));
		}
		computeTransitiveInformation(triggers);
		return triggers;
	}

	/** Compiles a single trigger (the description may be null for a plain block without settings). */
	public BlockTrigger compile(String triggerName, String triggerDescription) throws TriggerCompilationException {
		BlockTrigger trigger = compileSingle(triggerName, triggerDescription);
		// Only this trigger is considered downstream, so its transitive stores and cost cover
		// itself alone.
		computeTransitiveInformation(List.of(trigger));
		return trigger;
	}

	/** Parses the header, creates the trigger and registers its store accesses. */
	private BlockTrigger compileSingle(String name, String description) throws TriggerCompilationException {
		// Without a block header, the trigger name is also the block name.
		String blockName = name;
		Map<String, String> schedulingParameters = new HashMap<>();
		Map<String, String> renames = new HashMap<>();
		Set<String> hidden = new HashSet<>();
		if (description != null) {
			for (String line : StringUtils.splitLinesAsList(description)) {
				line = line.strip();
				// Lines without the header prefix are block parameters or comments and are left to
				// the block executor.
				if (!line.startsWith(HEADER_PREFIX)) {
					continue;
				}
				// The limit of 2 lets values contain '='. Example: "#!rename.a = b=c" gives key
				// "rename.a" and value "b=c".
				String[] keyAndValue = line.substring(HEADER_PREFIX.length()).split("=", 2);
				if (keyAndValue.length < 2) {
					throw new TriggerCompilationException("Missing '=' in header line of trigger " + name + ": " + line);
				}
				String key = keyAndValue[0].strip();
				String value = keyAndValue[1].strip();
				if (key.equals(BLOCK_KEY)) {
					// Repeated block, schedule or rename keys keep the last value. Hide lines
					// accumulate instead.
					blockName = value;
				} else if (key.equals(HIDE_KEY)) {
					hidden.add(value);
				} else if (key.startsWith(SCHEDULING_KEY_PREFIX)) {
					schedulingParameters.put(key.substring(SCHEDULING_KEY_PREFIX.length()), value);
				} else if (key.startsWith(RENAME_KEY_PREFIX)) {
					renames.put(key.substring(RENAME_KEY_PREFIX.length()), value);
				} else {
					// Unknown header keys fail compilation instead of being ignored, so misspelled
					// settings are reported.
					throw new TriggerCompilationException("Unknown header key in trigger " + name + ": " + key);
				}
			}
		}

		BlockTrigger trigger = new BlockTrigger(name, blockName, schedulingParameters, renames, hidden);
		// The block is loaded only after the header, since the header may name it. Accesses must
		// be registered before the unused-rename check, which depends on them.
		registerStoreAccesses(trigger, loadBlock(name, blockName));
		Set<String> unusedRenames = trigger.getUnusedRenameStoreNames();
		if (!unusedRenames.isEmpty()) {
			throw new TriggerCompilationException("Trigger " + name + " renames stores it does not use: " + unusedRenames);
		}
		return trigger;
	}

	/** Loads the block specification of the trigger. */
	private BlockSpecification loadBlock(String triggerName, String blockName) throws TriggerCompilationException {
		BlockSpecification block;
		try {
			block = specificationLoader.getBlockSpecification(blockName);
		} catch (DriverException e) {
			// The DriverException is kept as the cause.
			throw new TriggerCompilationException("Could not load block " + blockName + " of trigger " + triggerName, e);
		}
		// A null result means no block of that name exists.
		if (block == null) {
			throw new TriggerCompilationException("Unknown block " + blockName + " in trigger " + triggerName);
		}
		return block;
	}

	/** Registers the store accesses (and the commit parameter) of the block's parameters at the trigger. */
	private void registerStoreAccesses(BlockTrigger trigger, BlockSpecification block)
			throws TriggerCompilationException {
		for (BlockSpecificationParameter parameter : getReferencedParameters(block)) {
			// The commit flag is set whether or not the parameter also has a store-access
			// attribute.
			if (parameter.getName().equals(COMMIT_PARAMETER)) {
				trigger.setCommitParameterPresent(true);
			}
			for (BlockSpecificationAttribute attribute : parameter.getAttributes()) {
				EStorageAccessAttribute access = EStorageAccessAttribute.getByAttributeName(attribute.getName());
				// Attributes that are not store accesses give null and are ignored.
				if (access == null) {
					continue;
				}
				String storeName = trigger.addStorageAccess(access, parameter.getName());
				// Store names returned as null are not checked against a schema.
				if (storeName != null) {
					checkStoreExists(trigger, access, storeName);
				}
			}
		}
	}

	/**
	 * Returns the block parameters used by the processors of the block (referenced as "@parameter.attribute" by their
	 * declarations), in order of first use.
	 */
	private static Collection<BlockSpecificationParameter> getReferencedParameters(BlockSpecification block) {
		// The LinkedHashMap keeps first-use order and lists a parameter used by several
		// declarations only once.
		Map<String, BlockSpecificationParameter> parameters = new LinkedHashMap<>();
		for (ProcessorDeclaration declaration : block.getDeclarations()) {
			for (DeclarationParameter parameter : declaration.getParameters()) {
				for (DeclarationAttribute attribute : parameter.getAttributes()) {
					if (!attribute.isReference()) {
						continue;
					}
					String reference = attribute.getReferencedName();
					int dot = reference.indexOf('.');
					// Example: the reference "input.store" gives the block parameter "input".
					// References with no dot, or starting with a dot, are skipped.
					if (dot > 0) {
						BlockSpecificationParameter blockParameter = block.getParameter(reference.substring(0, dot));
						// References to names that are not block parameters are ignored.
						if (blockParameter != null) {
							parameters.put(blockParameter.getName(), blockParameter);
						}
					}
				}
			}
		}
		return parameters.values();
	}

	/** Checks that an accessed store exists in the matching schema. */
	private void checkStoreExists(BlockTrigger trigger, EStorageAccessAttribute access, String storeName)
			throws TriggerCompilationException {
		IndexSchema schema = projectSchema;
		// Only global read-only access is checked against the global schema. All other accesses
		// use the project schema.
		if (access == EStorageAccessAttribute.READ_ONLY_GLOBAL_STORE_ATTRIBUTE_NAME) {
			schema = globalSchema;
		}
		// With no schema available, the existence check is skipped.
		if (schema != null && schema.getEntry(storeName) == null) {
			throw new TriggerCompilationException("Trigger " + trigger.getName() + " accesses unknown store "
					+ storeName + " (" + access.getAttributeName() + ")");
		}
	}

	/**
	 * Computes for each trigger the stores written by it and all triggers consuming its deltas (directly or
	 * indirectly), the stores those triggers read, and their summed cost.
	 */
	private static void computeTransitiveInformation(List<BlockTrigger> triggers) {
		for (BlockTrigger trigger : triggers) {
			// The set includes the trigger itself, so its own stores and cost count too.
			Set<BlockTrigger> reached = new LinkedHashSet<>();
			collectDownstream(trigger, triggers, reached);
			int overallCost = 0;
			for (BlockTrigger downstream : reached) {
				trigger.addTransitiveWriteStores(downstream.getWriteStores());
				trigger.addTransitiveWriteBlockingReadStores(downstream.getReadStores());
				// Example: a NORMAL trigger whose written store feeds an EXPENSIVE trigger gets an
				// overall cost of 2 + 4 = 6.
				overallCost += downstream.getExpectedCost().getCost();
			}
			trigger.setExpectedOverallCost(overallCost);
		}
	}

	/** Collects the trigger and all triggers consuming the deltas of the stores written by collected triggers. */
	private static void collectDownstream(BlockTrigger trigger, List<BlockTrigger> triggers, Set<BlockTrigger> reached) {
		// An already reached trigger stops the recursion, so cycles among triggers terminate.
		if (!reached.add(trigger)) {
			return;
		}
		for (BlockTrigger other : triggers) {
			for (String store : trigger.getWriteStores()) {
				if (other.getExpectedDeltaStoreNames().contains(store)) {
					collectDownstream(other, triggers, reached);
					// One shared store is enough to visit the other trigger, and further matches
					// would change nothing.
					break;
				}
			}
		}
	}
}
