/*
 * Builds the project configuration for a data-flow analysis of Java and C# code, which reports
 * null-pointer dereferences and unused variables or dead stores. The constructor sorts the exposed
 * option fields into two analysis groups. registerQualityIndicators adds Java- or C#-specific
 * assert options to those groups and puts both groups under the "Code Anomalies" quality
 * indicator. configureProject registers a findings schema entry for each finding that is not OFF.
 * It then creates one parallel trigger whose block parameters carry token transformations, option
 * values, identifier filters and per-analysis disable switches.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.dataflow.EDataflowAnalysis;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration for the data-flow analysis of Java and C# code.
 */
public class DataflowAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Sent to the trigger as the block parameter
	 * "config.reportUnusedStaticAndPrivateMethodParameters" with the text "true" or "false". The
	 * constructor places it in the unused-variable group.
	 */
	@AConfigExposed(name = "Only analyze parameters of static and private methods", description = "If this is enabled, "
			+ "unused parameters are only reported for private and static methods."
			+ "Disable this only if the system consistently uses Java's @Override or the C# `override` keyword. "
			+ "Without such consistency,"
			+ " the analysis will produce too many false positives.", visibility = EConfigVisibility.ADVANCED)
	public boolean reportUnusedStaticAndPrivateMethodParameters = true;

	/**
	 * Each name becomes a C# transformation that rewrites "name($a)" into an early return when $a
	 * is false. The default entry "assert" gives the search pattern "assert($a)" and the
	 * replacement "if (!($a)) { return; }". This happens even when usingCSAsserts is false.
	 */
	@AConfigExposed(name = "Custom assert methods", description = "The names of methods that provide assertTrue-like functionality. "
			+ "Separated by a comma. Works only for C#", visibility = EConfigVisibility.EXPERT)
	public List<String> customAsserts = Arrays.asList("assert");

	/**
	 * The empty default adds no user transformations. The example splits into the three parts
	 * "CS", "assertNotNull($a)" and "if($a == null){return;}".
	 */
	@AConfigExposed(name = "Token stream transformations", description = "Transformations that are applied to the token stream "
			+ "before parsing. This option can be used to handle, e.g. custom null-checks or assert methods. "
			+ "Transformations are separated by '##'. Each transformation must be of the form "
			+ "'<language>#<search pattern>#<replacement pattern>'. Patterns may contain variables "
			+ "that start with '$'. The tokens matched to that variable "
			+ "in the search will be included in the appropriate places of the replacement pattern. "
			+ "Example: CS#assertNotNull($a)#if($a == null){return;}", visibility = EConfigVisibility.EXPERT)
	public String transformations = "";

	/**
	 * Handed to the trigger as "identifierBasedFilter.identifier" block parameters.
	 */
	@AConfigExposed(name = "Identifier-based null pointer finding filters", description = "The names of identifiers that should cause "
			+ "all null pointer problems to be filtered out for a method. Separated by a comma.", visibility = EConfigVisibility.EXPERT)
	public List<String> identifierBasedFilters = CollectionUtils.emptyList();

	/**
	 * Only offered in the null-pointer group when Java is among the selected languages. When true,
	 * it adds transformations for assertNotNull, assertNull, assertTrue and assertFalse.
	 */
	@AConfigExposed(name = "Java: JUnit asserts", description = "Enables support for JUnit assert statements.", visibility = EConfigVisibility.DEFAULT)
	public boolean usingJUnitAsserts = false;

	/**
	 * Only offered in the null-pointer group when C# is selected. When true, it adds the IsX and
	 * xUnit-style X forms of the four assert kinds.
	 */
	@AConfigExposed(name = "C#: NUnit/xUnit.NET/MSTest asserts", description =
			"Enables support for NUnit, xUnit.NET and MSTest assert statements.", visibility = EConfigVisibility.DEFAULT)
	public boolean usingCSAsserts = false;

	/**
	 * Used for every finding descriptor and as the gate in registerQualityIndicators.
	 */
	private static final EnumSet<ELanguage> ENABLED_LANGUAGES = EnumSet.of(ELanguage.CS, ELanguage.JAVA);

	/**
	 * Mapping from the different analysis kinds to the trigger parameters that enable them. An analysis is switched
	 * off via its parameter if all of its findings are disabled.
	 */
	private static final Map<EDataflowAnalysis, String> ENABLEMENT_PARAMETERS = new HashMap<>();
	static {
		// Both analyses used in configureProject have an entry here, so the lookup in
		// disableAnalysisIfAllFindingsAreDisabled finds a parameter name for each.
		ENABLEMENT_PARAMETERS.put(EDataflowAnalysis.DEAD_STORE, "enable-dead-store.processor");
		ENABLEMENT_PARAMETERS.put(EDataflowAnalysis.NULL_POINTER, "enable-null-pointer.processor");
	}

	private final AnalysisGroupDescriptor unusedVariablesGroup = new AnalysisGroupDescriptor("Unused variable or parameter");
	/**
	 * Starts as YELLOW, so the unused-variable analysis runs unless this enablement is set to OFF.
	 */
	private final FindingDescriptor unusedVariablesFinding = createFinding("Unused variable or parameter",
			"There are three possible reasons for this finding: " + "Either a variable/parameter"
					+ " was declared but never used anywhere within its scope, "
					+ "or a value was written to a variable, which was then never used before the end of its scope,"
					+ "or a value was written to a variable but is then overwritten along all possible paths "
					+ "through the program before its next read. This often happens when an initial value is assigned "
					+ "to a variable, which is then overwritten in all branches of an if or switch statement. "
					+ "Instead, in many languages it is possible to assign no value to the variable "
					+ "and use the compiler's capabilities to check that the variable is assigned a value on all paths.",
			EFindingEnablement.YELLOW);

	private final AnalysisGroupDescriptor nullPointerGroup = new AnalysisGroupDescriptor("Null pointer dereference");
	/**
	 * Starts as RED.
	 */
	private final FindingDescriptor nullPointerFinding = createFinding("Null pointer dereference",
			"The variable that is dereferenced in this statement may contain a null value. This may lead to an exception "
					+ "being thrown at runtime. There are two reasons for this finding: Either the variable has explicitly "
					+ "been assigned a null value at some point before this statement and is now being dereferenced, or the "
					+ "variable is checked for a null value at some point in the program, but not before the dereference in "
					+ "this statement. In the second case, the previous or later null-check leads us to believe that the "
					+ "variable may also contain a null value at this point. It may also be the case that the other null-check "
					+ "is simply useless.",
			EFindingEnablement.RED);

	/**
	 * Every finding descriptor is attributed to the MELNEVO tool and limited to Java and C#.
	 */
	public static FindingDescriptor createFinding(String name, String description, EFindingEnablement enablement) {
		return new FindingDescriptor(name, EAnalysisTool.MELNEVO, ENABLED_LANGUAGES, enablement, description);
	}

	public DataflowAnalysisConfiguration() {
		// Runs before the groups are filled. The groups fetch options by field name, so the
		// strings below must match the field names exactly.
		autoExpose();

		// The null-pointer group holds its finding plus the three options that change how nulls
		// and asserts are treated.
		nullPointerGroup.add(nullPointerFinding);
		nullPointerGroup.add(getOptionForField("identifierBasedFilters"));
		nullPointerGroup.add(getOptionForField("customAsserts"));
		nullPointerGroup.add(getOptionForField("transformations"));

		unusedVariablesGroup.add(unusedVariablesFinding);
		unusedVariablesGroup.add(getOptionForField("reportUnusedStaticAndPrivateMethodParameters"));
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// When both findings are OFF, no schema entries are added and no trigger is created.
		if (areAllDisabled(nullPointerFinding, unusedVariablesFinding)) {
			return;
		}

		// Each finding enters the "Dataflow" schema only when its enablement is not OFF.
		if (!areAllDisabled(nullPointerFinding)) {
			proxy.addFindingsSchemaEntry("Dataflow", nullPointerFinding.getName(),
					nullPointerFinding);
		}
		if (!areAllDisabled(unusedVariablesFinding)) {
			proxy.addFindingsSchemaEntry("Dataflow", unusedVariablesFinding.getName(),
					unusedVariablesFinding);
		}

		// The trigger is built as soon as either finding is enabled. The analysis for the disabled
		// one is switched off through a block parameter below.
		TriggerBuilder triggerBuilder = configureTrigger();

		// For example, if the null-pointer finding is OFF and the unused-variable finding is
		// YELLOW, only "enable-null-pointer.processor" = "false" is added.
		disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.NULL_POINTER,
				nullPointerFinding);
		disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.DEAD_STORE,
				unusedVariablesFinding);

		proxy.createTrigger(triggerBuilder);
	}

	private static void addXUnitAssertTransformation(TriggerBuilder triggerBuilder, ELanguage language, String pattern,
			String patternWithMessage, String ifCondition) {
		// The condition "$a == null" gives "if ($a == null) {return;}". The assertion is turned
		// into an early return when the asserted condition does not hold.
		String replacement = "if (" + ifCondition + ") {return;}";
		// Four search patterns share one replacement: the call with and without the "Assert."
		// prefix, each with and without a message argument. The JUnit message forms put $b first,
		// and the C# forms put it last.
		addTransformationToTrigger(triggerBuilder, language.name(), "Assert." + pattern, replacement);
		addTransformationToTrigger(triggerBuilder, language.name(), pattern, replacement);
		addTransformationToTrigger(triggerBuilder, language.name(), "Assert." + patternWithMessage, replacement);
		addTransformationToTrigger(triggerBuilder, language.name(), patternWithMessage, replacement);
	}

	private void addTransformationParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		for (String assertName : customAsserts) {
			addTransformationToTrigger(triggerBuilder, ELanguage.CS.name(), assertName + "($a)", "if (!($a)) { return; }");
		}
		if (usingJUnitAsserts) {
			addXUnitAssertTransformation(triggerBuilder, ELanguage.JAVA, "assertNotNull($a)", "assertNotNull($b, $a)", "$a == null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.JAVA, "assertNull($a)", "assertNull($b, $a)", "$a != null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.JAVA, "assertTrue($a)", "assertTrue($b, $a)", "!($a)");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.JAVA, "assertFalse($a)", "assertFalse($b, $a)", "$a");
		}
		if (usingCSAsserts) {
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "IsNotNull($a)", "IsNotNull($a, $b)", "$a == null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "IsNull($a)", "IsNull($a, $b)", "$a != null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "IsTrue($a)", "IsTrue($a, $b)", "!($a)");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "IsFalse($a)", "IsFalse($a, $b)", "$a");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "NotNull($a)", "NotNull($a, $b)", "$a == null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "Null($a)", "Null($a, $b)", "$a != null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "True($a)", "True($a, $b)", "!($a)");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "False($a)", "False($a, $b)", "$a");
		}
		// Skips only the user-defined part. The custom and framework asserts above are already
		// added.
		if (StringUtils.isEmpty(transformations)) {
			return;
		}
		// "CS#a($x)#b##JAVA#c#d" splits into "CS#a($x)#b" and "JAVA#c#d", and each of these splits
		// into language, search pattern and replacement.
		for (String transformation : transformations.split("##")) {
			String[] parts = transformation.split("#");
			// "CS#foo" has two parts and throws. This aborts configureProject before any trigger
			// is created, but the schema entries have already been added by then.
			if (parts.length != 3) {
				throw new ProjectConfigurationException("Malformed token transformation: " + transformation
						+ "\nEach token " + "transformation must have exactly 3 parts separated by #");
			}

			addTransformationToTrigger(triggerBuilder, parts[0], parts[1], parts[2]);
		}
	}

	private static void addTransformationToTrigger(TriggerBuilder triggerBuilder, String language, String searchPattern, String replacementPattern) {
		// Every transformation adds these three parameters in the same order, so each language,
		// search and replacement triple stays adjacent among the block parameters.
		triggerBuilder.addBlockParameter("transformation.language", language);
		triggerBuilder.addBlockParameter("transformation.searchPattern", searchPattern);
		triggerBuilder.addBlockParameter("transformation.replacementPattern", replacementPattern);
	}

	/** Creates the trigger builder for the data-flow findings synchronizer. */
	private TriggerBuilder configureTrigger() throws ProjectConfigurationException {
		// The synchronizer named here runs in parallel and receives every block parameter added
		// below and in configureProject.
		TriggerBuilder triggerBuilder = new TriggerBuilder("com.melnevo.index.dataflow.DataFlowFindingsSynchronizer",
				ETriggerConcurrency.PARALLEL);

		// Transformations are added first and may throw for malformed user input.
		addTransformationParameters(triggerBuilder);
		triggerBuilder.addBlockParameter("config.reportUnusedStaticAndPrivateMethodParameters",
				Boolean.toString(reportUnusedStaticAndPrivateMethodParameters));
		triggerBuilder.addBlockParameters("identifierBasedFilter.identifier", identifierBasedFilters);
		return triggerBuilder;
	}

	/**
	 * Adds enable-processor parameter for the given {@code analysisAlgorithm} if all given
	 * {@code findingDescriptors} are disabled in this project configuration.
	 */
	private static void disableAnalysisIfAllFindingsAreDisabled(TriggerBuilder triggerBuilder,
			EDataflowAnalysis analysisAlgorithm, FindingDescriptor... findingDescriptors) {
		if (areAllDisabled(findingDescriptors)) {
			// The value "false" turns off the processor named by the mapping for this analysis.
			String enablementParameter = ENABLEMENT_PARAMETERS.get(analysisAlgorithm);
			triggerBuilder.addBlockParameter(enablementParameter, "false");
		}
	}

	/**
	 * Returns true iff all of the given {@link FindingDescriptor finding descriptors} are disabled in this project
	 * configuration.
	 */
	private static boolean areAllDisabled(FindingDescriptor... findingDescriptors) {
		// Returns at the first descriptor that is not OFF. With no descriptors, the loop is
		// skipped and the result is true.
		for (FindingDescriptor descriptor : findingDescriptors) {
			if (descriptor.getEnablement() != EFindingEnablement.OFF) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// When neither Java nor C# is selected, no options are added and no groups are registered.
		if (CollectionUtils.intersectionSet(languages, ENABLED_LANGUAGES).isEmpty()) {
			return;
		}

		// Depending on which languages are selected, we show the matching language-specific assert options here.
		if (languages.contains(ELanguage.JAVA)) {
			// Appended after the group's existing members, and appended again on each call.
			nullPointerGroup.add(getOptionForField("usingJUnitAsserts"));
		}
		if (languages.contains(ELanguage.CS)) {
			nullPointerGroup.add(getOptionForField("usingCSAsserts"));
		}

		// The unused-variable group is registered before the null-pointer group.
		registerFindingGroup(template, unusedVariablesGroup);
		registerFindingGroup(template, nullPointerGroup);
	}

	private static void registerFindingGroup(ConfigurationTemplate template, AnalysisGroupDescriptor groupDescriptor) {
		template.registerAnalysisGroup(groupDescriptor);
		// Both groups go into the same "Code Anomalies" indicator, which is created on first use.
		template.getOrCreateQualityIndicatorTemplate("Code Anomalies").addGroup(groupDescriptor);
	}
}
