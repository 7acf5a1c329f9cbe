/*
 * Supplies the ABAP dataflow analysis with a fixed table that maps shallow-parser entities to
 * control-flow rules, and implements the ABAP-specific discovery of file-scope variables and
 * executables. Executables are found by walking METHOD and TYPE entities recursively and naming
 * each one with a dotted path built from its ancestors. START-OF-SELECTION blocks and type
 * attributes are folded into one initializer executable per container. The resulting lists are
 * sorted so that each container's initializer comes before its other methods.
 */
package org.solmerio.engine.controlflowgraph.heuristics.abap;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.solmerio.engine.controlflowgraph.DataflowConfiguration;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.heuristics.DataflowHeuristicBase;
import org.solmerio.engine.controlflowgraph.heuristics.abap.rules.AbapAtRule;
import org.solmerio.engine.controlflowgraph.heuristics.abap.rules.DoRule;
import org.solmerio.engine.controlflowgraph.heuristics.abap.rules.FunctionLikeRule;
import org.solmerio.engine.controlflowgraph.heuristics.abap.rules.LoopRule;
import org.solmerio.engine.controlflowgraph.heuristics.abap.rules.OnChangeRule;
import org.solmerio.engine.controlflowgraph.heuristics.abap.rules.SimpleAndChainStatementRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.AnonymousBlockRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.BreakRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.CaseLabelRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.ContinueRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IfWithoutParenthesesRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IgnoreRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.ReturnRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.SwitchWithoutParenthesesRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.TryCatchFinallyRule;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityOrMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityTypeMatcher;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

public class AbapDataFlowHeuristic extends DataflowHeuristicBase {

	/**
	 * Used as the whole method segment of the synthetic initializer name, e.g. "lcl._init_", and
	 * matched by equality in isStartOfSelectionOrInit.
	 */
	private static final String INIT_METHOD_SUFFIX = "_init_";

	private final ISolmeRioLogger logger;

	/**
	 * Static table shared by every instance; getRules returns this same object whatever
	 * configuration is passed.
	 */
	private static final PairList<IShallowEntityMatcher, IControlFlowRule> RULES = new PairList<>();
	static {
		// ABAP CLEANUP blocks are passed as the third matcher of TryCatchFinallyRule, next to the
		// CATCH matcher.
		RULES.add(new AbapShallowEntityMatcher("try"),
				new TryCatchFinallyRule(new AbapShallowEntityMatcher("catch"),
						new AbapShallowEntityMatcher("cleanup")));
		RULES.add(AbapShallowEntityMatcher.RETURN_MATCHER, new ReturnRule());
		RULES.add(new AbapShallowEntityMatcher("continue"), new ContinueRule());
		// ABAP EXIT leaves the enclosing loop, so it is modelled with the generic break rule.
		RULES.add(new AbapShallowEntityMatcher("exit"), new BreakRule());

		RULES.add(ShallowEntityTypeMatcher.METHOD_MATCHER, new FunctionLikeRule());

		// ABAP IF has no parenthesised condition, so the parenthesis-free variant is used, with
		// ELSEIF and ELSE as branch matchers.
		RULES.add(new AbapShallowEntityMatcher("if"),
				new IfWithoutParenthesesRule(new AbapShallowEntityMatcher("elseif"),
						new AbapShallowEntityMatcher("else")));

		RULES.add(new AbapShallowEntityMatcher("on change"),
				new OnChangeRule(new AbapShallowEntityMatcher("else")));

		RULES.add(new AbapShallowEntityMatcher("do"), new DoRule());
		// WHEN labels of a CASE get their own rule; WHEN OTHERS is matched separately and the
		// keyword "when" and the terminator "." are passed as token texts.
		RULES.add(new AbapShallowEntityMatcher("when"),
				new CaseLabelRule(false, new AbapShallowEntityMatcher("when"),
						AbapShallowEntityMatcher.WHEN_OTHERS_MATCHER, IShallowEntityMatcher.NULL_MATCHER,
						AbapShallowEntityMatcher.RETURN_MATCHER, "when", "."));
		RULES.add(new AbapShallowEntityMatcher("case"), new SwitchWithoutParenthesesRule());
		// WHILE, LOOP, PROVIDE and SELECT blocks all share one loop rule through an or-matcher.
		RULES.add(new ShallowEntityOrMatcher(new AbapShallowEntityMatcher("while"),
				new AbapShallowEntityMatcher("loop"),
				new AbapShallowEntityMatcher("provide"),
				new AbapShallowEntityMatcher("select block")),
				new LoopRule());
		RULES.add(new AbapShallowEntityMatcher("AT"), new AbapAtRule());
		// CATCH SYSTEM-EXCEPTIONS, recognised by its leading token pair, is treated as a plain
		// block rather than as a handler of a TRY.
		RULES.add(new AbapShallowEntityMatcher("catch", new TokenPattern().beginningOfStream()
				.sequence(ETokenType.CATCH, ETokenType.SYSTEM_EXCEPTIONS)), new AnonymousBlockRule());

		RULES.add(AbapShallowEntityMatcher.TRANSPARENT_ENTITIES, new AnonymousBlockRule());
		RULES.add(AbapShallowEntityMatcher.UNINTERESTING_ENTITIES, new IgnoreRule());
		RULES.add(AbapShallowEntityMatcher.SIMPLE_STATEMENT_MATCHER, new SimpleAndChainStatementRule());
	}

	/**
	 * Parent subtypes whose initializer is named START-OF-SELECTION; any other container gets the
	 * _init_ name instead.
	 */
	private static final Set<String> START_OF_SELECTION_PARENTS = CollectionUtils.asHashSet("report", "program");

	/** Constructor */
	public AbapDataFlowHeuristic(DataflowConfiguration dataflowConfiguration, ISolmeRioLogger logger) {
		super(ELanguage.ABAP, dataflowConfiguration);
		this.logger = logger;
	}

	@Override
	protected PairList<IShallowEntityMatcher, IControlFlowRule> getRules(
			DataflowConfiguration dataflowConfiguration) {
		return RULES;
	}

	/**
	 * Only the given list and the direct children of TYPE entities are inspected, so attributes of
	 * types nested deeper are not collected; repeated names are added to the same set.
	 */
	@Override
	public Set<VariableWrite> extractFileScopeVariables(List<ShallowEntity> entities) {
		Set<VariableWrite> globalAttributes = new HashSet<>();
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
				globalAttributes.add(new VariableWrite(entity.getName()));
			}
			if (entity.getType() == EShallowEntityType.TYPE) {
				for (ShallowEntity attribute : entity.getChildrenOfType(EShallowEntityType.ATTRIBUTE)) {
					globalAttributes.add(new VariableWrite(attribute.getName()));
				}
				for (ShallowEntity method : entity.getChildrenOfType(EShallowEntityType.METHOD)) {
					extractAttributesFromMethod(globalAttributes, method);
				}
			}
		}
		return globalAttributes;

	}

	/**
	 * Collects a method's ATTRIBUTE children plus the variable names of its DATA statements; every
	 * DATA statement is expected to have at least two tokens, or get(1) throws.
	 */
	private static void extractAttributesFromMethod(Set<VariableWrite> globalAttributes,
			ShallowEntity method) {
		for (ShallowEntity attribute : method.getChildrenOfType(EShallowEntityType.ATTRIBUTE)) {
			globalAttributes.add(new VariableWrite(attribute.getName()));
		}
		for (ShallowEntity statement : method.getChildrenOfType(EShallowEntityType.STATEMENT)) {
			if (statement.getSubtype().equals("data")) {
				// the token after DATA is the declared variable name
				globalAttributes.add(new VariableWrite(statement.includedTokens().get(1).getText()));
			}
		}
	}

	/**
	 * Top-level attributes are left out (flag false); attributes directly inside TYPE entities are
	 * included through the recursive descent.
	 */
	@Override
	public PairList<String, List<ShallowEntity>> extractExecutables(String uniformPath,
			List<ShallowEntity> entities) {
		PairList<String, List<ShallowEntity>> executables = new PairList<>(
				extractExecutablesMap(uniformPath, entities, false));
		executables.sort(new ExecutableComparator());
		return executables;
	}

	/**
	 * Only the two exact spellings of START-OF-SELECTION and the exact _init_ segment count as
	 * initializers; other casings do not.
	 */
	private static boolean isStartOfSelectionOrInit(String method) {
		return "start-of-selection".equals(method) ||
				"START-OF-SELECTION".equals(method) ||
				INIT_METHOD_SUFFIX.equals(method);
	}

	/**
	 * Splits at the last dot, e.g. "zrep.lcl.run" gives ("zrep.lcl", "run"). A name with no dot,
	 * or with its only dot at index 0 such as ".foo", yields ("", whole name).
	 */
	private static Pair<String, String> splitContainerAndMethodName(String methodIdentifier) {
		int delimiterindex = methodIdentifier.lastIndexOf(".");
		if (delimiterindex <= 0) {
			return new Pair<>("", methodIdentifier);
		}

		String containerName = methodIdentifier.substring(0, delimiterindex);
		String methodName = methodIdentifier.substring(delimiterindex + 1);
		return new Pair<>(containerName, methodName);
	}

	/**
	 * Returns executable names mapped to all entities sharing that name. METHOD entities are added
	 * unless they are declarations, TYPE entities are descended into, and attributes count only
	 * when the flag is set and their parent is a TYPE.
	 */
	private Map<String, List<ShallowEntity>> extractExecutablesMap(String uniformPath,
			List<ShallowEntity> entities, boolean includeAttributes) {
		Map<String, List<ShallowEntity>> executables = new HashMap<>();
		// Merges by appending the second list into the first in place, so child results extend
		// lists already collected under the same name.
		BiFunction<List<ShallowEntity>, List<ShallowEntity>, List<ShallowEntity>> mergeEntityLists = new BiFunction<List<ShallowEntity>, List<ShallowEntity>, List<ShallowEntity>>() {
			@Override
			public List<ShallowEntity> apply(List<ShallowEntity> entities1, List<ShallowEntity> entities2) {
				entities1.addAll(entities2);
				return entities1;
			}
		};

		for (ShallowEntity entity : entities) {
			switch (entity.getType()) {
			case METHOD:
				addExecutableIfMethodImplementation(uniformPath, executables, entity);
				break;
			case TYPE:
				descendRecursivelyAndMergeResults(uniformPath, executables, mergeEntityLists, entity);
				break;
			case ATTRIBUTE:
				if (includeAttributes && (entity.getParent() != null)
						&& entity.getParent().getType() == EShallowEntityType.TYPE) {
					addStartOfSelectionExecutableForAttribute(uniformPath, executables, entity);
				}
				break;
			default:
				break;
			}
		}
		return executables;
	}

	/**
	 * Attributes are grouped by getExecutableName into their container's initializer, so all
	 * attributes of one type share one list.
	 */
	private void addStartOfSelectionExecutableForAttribute(String uniformPath,
			Map<String, List<ShallowEntity>> executables, ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
			putInExecutables(uniformPath, executables, entity);
		}
	}

	/**
	 * Entities whose name resolves to null are logged at debug level and skipped. Entities with
	 * the same name accumulate in one list in encounter order.
	 */
	private void putInExecutables(String uniformPath, Map<String, List<ShallowEntity>> executables,
			ShallowEntity entity) {
		String executableName = getExecutableName(entity);
		if (executableName == null) {
			logger.log(ELogLevel.DEBUG,
					"could not get name for " + entity.getType() + " in uniform path " + uniformPath);
			return;
		}
		executables.putIfAbsent(executableName, new ArrayList<>());
		executables.get(executableName).add(entity);
	}

	/**
	 * Children of a type are always scanned with attributes included, and their results are merged
	 * into the caller's map by name.
	 */
	private void descendRecursivelyAndMergeResults(String uniformPath,
			Map<String, List<ShallowEntity>> executables,
			BiFunction<List<ShallowEntity>, List<ShallowEntity>, List<ShallowEntity>> mergeEntityLists,
			ShallowEntity entity) {
		Map<String, List<ShallowEntity>> childExecutables = extractExecutablesMap(uniformPath,
				entity.getChildren(), true);
		for (Map.Entry<String, List<ShallowEntity>> childEntries : childExecutables.entrySet()) {
			executables.merge(childEntries.getKey(), childEntries.getValue(), mergeEntityLists);
		}
	}

	/**
	 * Method declarations carry no body to analyse, so only implementations become executables.
	 */
	private void addExecutableIfMethodImplementation(String uniformPath,
			Map<String, List<ShallowEntity>> executables, ShallowEntity entity) {
		if (entity.getSubtype().equals("method declaration")) {
			return;
		}
		if (entity.getType() == EShallowEntityType.METHOD) {
			putInExecutables(uniformPath, executables, entity);
		}
	}

	/**
	 * Builds the dotted name by recursing up the parent chain. A root entity with a name uses it,
	 * with a leading dot for methods, e.g. ".foo". An unnamed root falls back to its subtype.
	 * Nested entities append their own name to the parent's, e.g. "lcl.run".
	 */
	private String getExecutableName(ShallowEntity entity) {
		if (entity.getParent() == null) {
			if (entity.getName() != null) {
				if (entity.getType() == EShallowEntityType.METHOD) {
					return "." + entity.getName();
				}
				return entity.getName();
			}
			return entity.getSubtype();
		}

		ShallowEntity parent = entity.getParent();
		String parentName = getExecutableName(parent);

		// start-of-selection blocks and attributes are grouped into one initializer executable per container
		if ((entity.getType() == EShallowEntityType.METHOD
				&& entity.getSubtype().equals("start-of-selection"))
				|| entity.getType() == EShallowEntityType.ATTRIBUTE) {
			// E.g. an attribute under a "report" entity named zrep becomes
			// "zrep.START-OF-SELECTION", while one under a class lcl becomes "lcl._init_".
			if (START_OF_SELECTION_PARENTS.contains(entity.getParent().getSubtype())) {
				return parentName + "." + "START-OF-SELECTION";
			}

			return parentName + "." + INIT_METHOD_SUFFIX;
		}
		return parentName + "." + entity.getName();
	}

	/**
	 * Orders executables so that within one container the initializer (START-OF-SELECTION or
	 * _init_) comes first, and a container sorts before any container whose name starts with its
	 * name. For example "" sorts before "report", and "report.START-OF-SELECTION" sorts before
	 * "report.foo". Unrelated containers are ordered by name; other methods of one container
	 * compare equal, so they keep their relative order under a stable sort.
	 */
	private static final class ExecutableComparator implements Comparator<Pair<String, List<ShallowEntity>>> {
		/**
		 * Within one container, an initializer returns -1 against any other method. Two
		 * initializers in one container are reported as an assertion failure.
		 */
		@Override
		public int compare(Pair<String, List<ShallowEntity>> executable1, Pair<String, List<ShallowEntity>> executable2) {
			Pair<String, String> executable1Names = splitContainerAndMethodName(executable1.getFirst());
			Pair<String, String> executable2Names = splitContainerAndMethodName(executable2.getFirst());

			String executable1ContainerName = executable1Names.getFirst();
			String executable2ContainerName = executable2Names.getFirst();

			if (executable1ContainerName.equals(executable2ContainerName)) {
				String executable1MethodName = executable1Names.getSecond();
				String executable2MethodName = executable2Names.getSecond();

				if (isStartOfSelectionOrInit(executable1MethodName)) {
					if (isStartOfSelectionOrInit(executable2MethodName)) {
						CCSMAssert.fail("two entries of the same type which are both initializers");
					} else {
						return -1;
					}
				} else if (isStartOfSelectionOrInit(executable2MethodName)) {
					return 1;
				}
			} else {
				// This is a plain string prefix test, so "rep" also sorts before "report", and ""
				// sorts before every other container.
				if (executable2ContainerName.startsWith(executable1ContainerName)) {
					return -1;
				}
				if (executable1ContainerName.startsWith(executable2ContainerName)) {
					return 1;
				}
				return executable1ContainerName.compareTo(executable2ContainerName);
			}
			return 0;
		}
	}
}
