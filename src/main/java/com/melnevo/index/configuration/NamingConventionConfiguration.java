package com.melnevo.index.configuration;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * The configuration for naming convention checks.
 */
public class NamingConventionConfiguration extends AnalysisConfigurationBase {

	/** Naming quality indicator name. */
	public static final String QUALITY_INDICATOR_NAME = "Naming";

	/** Regular expression accepting every name, used for element types without a rule. */
	private static final String ALLOW_ALL = ".*";

	/** Default naming rules for uppercase identifiers, e.g. class names. */
	private static final String UPPERCASE_START = "[A-Z][a-zA-Z0-9]*";

	/** Default naming rules for C# namespaces, allowing escaped identifiers in each segment. */
	private static final String CS_NAMESPACE = "@?[a-z_A-Z]\\w+(?:\\.@?[a-z_A-Z]\\w+)*";

	/** Naming rules for lowercase identifiers, e.g. method names. */
	private static final String LOWERCASE_START = "[a-z][a-zA-Z0-9]*";

	/** Naming rules for lowercase identifiers, e.g. method names, also allowing dots. */
	private static final String LOWERCASE_START_AND_DOT = "[a-z][\\.a-zA-Z0-9]*";

	/** Default naming rules for constants. */
	private static final String ALL_UPPERCASE = "[A-Z][_A-Z0-9]*";

	/** Naming rules for Java packages. */
	private static final String ALL_LOWERCASE_AND_DOT = "[a-z][a-z_0-9.]*";

	/** Optional "at" sign prefix for escaped (keyword) identifiers in C#. */
	private static final String OPTIONAL_AT = "@?";

	/** The different element types we have naming rules for. */
	private enum ENameableElement {

		/** Modules (namespaces, packages) */
		MODULES("modules", "namespaces"),

		/** Types (classes, structs, interfaces, ...) */
		TYPES("types", "classes"),

		/** Methods (functions, methods) */
		METHODS("methods", "methods"),

		/** Method Parameters */
		METHOD_PARAMETERS("parameters", "method parameters"),

		/** (Non-constant) attributes */
		ATTRIBUTES("attributes", "attributes"),

		/** Global variables */
		GLOBAL_VARIABLES("global-variables", "global variables"),

		/** Local variables */
		LOCAL_VARIABLES("local-variables", "local variables"),

		/** Constants */
		CONSTANTS("constants", "constants");

		/** The attribute name used in the schema and block. */
		private final String attributeName;

		/** The label used in the UI. */
		private final String uiString;

		/** Constructor. */
		private ENameableElement(String attributeName, String uiString) {
			// attributeName is used in the trigger block parameter keys, so renaming it changes
			// the keys the synchronizer receives.
			this.attributeName = attributeName;
			this.uiString = uiString;
		}
	}

	/**
	 * Helper containing all naming convention rules for a specific programming language.
	 */
	private class NamingConventionDescriptor {

		/** The name of the convention. */
		private final String name;

		/** The language. */
		private final ELanguage language;

		/** The finding exposed for this convention. */
		private final FindingDescriptor finding;

		/** Naming regex options (one per element type). */
		private final Map<ENameableElement, NamingRegexOption> checkRegexOptions = new EnumMap<>(
				ENameableElement.class);

		/** Constructor. */
		public NamingConventionDescriptor(ELanguage language, String name) {
			this.language = language;
			this.name = name;
			this.finding = new FindingDescriptor(name + " naming conventions", EAnalysisTool.MELNEVO,
					EnumSet.of(language), EFindingEnablement.YELLOW,
					"Naming conventions ensure consistency in the naming and can aid code reading by supplying "
							+ "additional information on the type of identifier.");
		}

		/** Registers a naming rule using the default UI name and default pattern. */
		public void addRule(ENameableElement element, String regex) {
			addRule(element, regex, element.uiString);
		}

		/** Registers a naming rule using the given UI name and default pattern. */
		public void addRule(ENameableElement element, String regex, String uiName) {
			// Ensure that the default pattern is valid
			try {
				// Only the built-in defaults are checked here, so a malformed constant fails at
				// construction as an AssertionError rather than when a user edits the option.
				Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				throw new AssertionError("Default pattern should compile!", e);
			}

			// The option stores only the position of its regex in the shared list, so this index
			// must be taken before the add; the list is only ever appended to here, which keeps
			// earlier indices stable.
			int index = regexes.size();
			regexes.add(regex);
			// A second rule for the same element replaces the earlier option in the map, but its
			// regex stays in the list unused.
			checkRegexOptions.put(element, new NamingRegexOption(uiName, index));
		}

		/** Registers the finding and options. */
		public void exposeFindingsAndOptions() {
			NamingConventionConfiguration.this.addFinding(this.finding);
			for (NamingRegexOption option : this.checkRegexOptions.values()) {
				NamingConventionConfiguration.this.addOption(option);
			}
		}

		/** Returns whether the naming convention is active. */
		public boolean isActive() {
			return finding.getEnablement() != EFindingEnablement.OFF;
		}

		/** Creates a group for this convention. */
		public AnalysisGroupDescriptor createGroup() {
			AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(name + " naming conventions",
					new ConfigurationItemBase[] { finding });
			// Walking the enum rather than the map keeps the group's options in enum order,
			// whatever order the rules were added in.
			for (ENameableElement element : ENameableElement.values()) {
				NamingRegexOption option = checkRegexOptions.get(element);
				if (option != null) {
					group.add(option);
				}
			}
			return group;
		}

		/** Finds the current regex for each element type and adds them to the given trigger builder. */
		public void addBlockParameters(TriggerBuilder trigger) {
			for (ENameableElement element : ENameableElement.values()) {
				NamingRegexOption option = checkRegexOptions.get(element);
				// Element types without a rule for this language still get a parameter, so every
				// language always sends one entry per element type, with a pattern that accepts
				// any name.
				String regex = ALLOW_ALL;
				if (option != null) {
					regex = option.getValue(NamingConventionConfiguration.this);
				}
				// The parameter key is the lowercase language name plus the attribute name, for
				// example "java.types" or "cs.constants".
				trigger.addBlockParameter(language.name().toLowerCase() + "." + element.attributeName, regex);
			}
		}

		/** Configure the findings schema for this convention. */
		public void configureFindingsSchema(ProjectCreationProxy proxy) {
			proxy.addFindingsSchemaEntry(QUALITY_INDICATOR_NAME,
					language.name(), finding);
		}
	}

	/** The naming conventions. */
	private final List<NamingConventionDescriptor> conventions = new ArrayList<>();

	/** The options for the naming convention regex. */
	private final List<String> regexes = new ArrayList<>();

	/** Constructor. */
	public NamingConventionConfiguration() {
		conventions.add(createJavaConvention());
		conventions.add(createCppConvention());
		conventions.add(createCsConvention());
		conventions.add(createJavaScriptConvention());
		conventions.add(createMatlabConvention());
	
		// Exposing runs only after every convention is created, so all regexes are in the list
		// first; options go out in enum order for each convention.
		for (NamingConventionDescriptor convention : conventions) {
			convention.exposeFindingsAndOptions();
		}
	}

	/** Creates the naming conventions for Java. */
	private NamingConventionDescriptor createJavaConvention() {
		NamingConventionDescriptor convention = new NamingConventionDescriptor(
				ELanguage.JAVA, "Java");
		convention.addRule(ENameableElement.MODULES, ALL_LOWERCASE_AND_DOT, "Packages");
		convention.addRule(ENameableElement.TYPES, UPPERCASE_START);
		convention.addRule(ENameableElement.METHODS, LOWERCASE_START);
		convention.addRule(ENameableElement.METHOD_PARAMETERS, LOWERCASE_START);
		convention.addRule(ENameableElement.ATTRIBUTES, LOWERCASE_START);
		convention.addRule(ENameableElement.LOCAL_VARIABLES, LOWERCASE_START);
		convention.addRule(ENameableElement.CONSTANTS, ALL_UPPERCASE);
		return convention;
	}

	/** Creates the naming conventions for Matlab. */
	private NamingConventionDescriptor createMatlabConvention() {
		NamingConventionDescriptor convention = new NamingConventionDescriptor(
				ELanguage.MATLAB, "Matlab");
		convention.addRule(ENameableElement.TYPES, LOWERCASE_START);
		convention.addRule(ENameableElement.METHODS, LOWERCASE_START);
		convention.addRule(ENameableElement.METHOD_PARAMETERS, LOWERCASE_START);
		return convention;
	}

	/** Creates the naming conventions for C++. */
	private NamingConventionDescriptor createCppConvention() {
		NamingConventionDescriptor convention = new NamingConventionDescriptor(
				ELanguage.CPP, "C++");
		convention.addRule(ENameableElement.MODULES, ALL_LOWERCASE_AND_DOT, "namespaces");
		convention.addRule(ENameableElement.TYPES, UPPERCASE_START, "classes and structs");
		convention.addRule(ENameableElement.METHODS, LOWERCASE_START, "functions and methods");
		convention.addRule(ENameableElement.METHOD_PARAMETERS, LOWERCASE_START,
				 "function and method parameters");
		convention.addRule(ENameableElement.ATTRIBUTES, LOWERCASE_START);
		convention.addRule(ENameableElement.GLOBAL_VARIABLES, LOWERCASE_START);
		convention.addRule(ENameableElement.LOCAL_VARIABLES, LOWERCASE_START);
		convention.addRule(ENameableElement.CONSTANTS, ALL_UPPERCASE);
		return convention;
	}

	/** Creates the naming conventions for C#. */
	private NamingConventionDescriptor createCsConvention() {
		NamingConventionDescriptor convention = new NamingConventionDescriptor(
				ELanguage.CS, "C#");
		convention.addRule(ENameableElement.MODULES, CS_NAMESPACE, "namespaces");
		// Each C# pattern starts with an optional "@" so escaped keyword identifiers pass, for
		// example "@class" as a type name.
		convention.addRule(ENameableElement.TYPES, OPTIONAL_AT + UPPERCASE_START);
		convention.addRule(ENameableElement.METHODS, OPTIONAL_AT + UPPERCASE_START);
		convention.addRule(ENameableElement.METHOD_PARAMETERS, OPTIONAL_AT + LOWERCASE_START);
		convention.addRule(ENameableElement.ATTRIBUTES, OPTIONAL_AT + UPPERCASE_START);
		convention.addRule(ENameableElement.LOCAL_VARIABLES, OPTIONAL_AT + LOWERCASE_START);
		convention.addRule(ENameableElement.CONSTANTS, OPTIONAL_AT + UPPERCASE_START);
		return convention;
	}

	/** Creates the naming conventions for JavaScript. */
	private NamingConventionDescriptor createJavaScriptConvention() {
		NamingConventionDescriptor convention = new NamingConventionDescriptor(
				ELanguage.JAVASCRIPT, "JavaScript");
		convention.addRule(ENameableElement.METHODS, LOWERCASE_START_AND_DOT, "functions");
		convention.addRule(ENameableElement.METHOD_PARAMETERS, LOWERCASE_START, "function parameters");
		convention.addRule(ENameableElement.GLOBAL_VARIABLES, LOWERCASE_START);
		convention.addRule(ENameableElement.LOCAL_VARIABLES, LOWERCASE_START);
		return convention;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The synchronizer trigger is shared by all conventions, so a single active convention is
		// enough to create it.
		boolean anyActive = false;
		for (NamingConventionDescriptor convention : conventions) {
			anyActive = anyActive || convention.isActive();
		}

		if (!anyActive) {
			// Don't create the synchronizer if no convention is active.
			return;
		}

		TriggerBuilder trigger = new TriggerBuilder("com.melnevo.index.findings.NamingConventionSynchronizer",
				ETriggerConcurrency.PARALLEL);
		// Once any convention is active, every convention adds its parameters and findings schema
		// entry, including inactive ones, so the synchronizer always sees the full key set.
		for (NamingConventionDescriptor convention : conventions)
		{
			// add parameters which communicate the current configuration into the synchronizer
			convention.addBlockParameters(trigger);
			// activate the results in the findings schema and create storage
			convention.configureFindingsSchema(proxy);
		}

		proxy.createTrigger(trigger);
	}

	@Override
	public void registerQualityIndicators(
			ConfigurationTemplate template,
			Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		QualityIndicatorTemplate qualityIndicator = template
				.getOrCreateQualityIndicatorTemplate(QUALITY_INDICATOR_NAME);

		for (NamingConventionDescriptor convention : conventions) {
			// Only conventions whose language is in the profile get a group; the quality indicator
			// is created even when no group is added.
			if (languages.contains(convention.language)) {
				AnalysisGroupDescriptor group = convention.createGroup();
				template.registerAnalysisGroup(group);
				qualityIndicator.addGroup(group);
			}
		}
	}

	/** Helper option to contain a single regex. */
	private static class NamingRegexOption extends ConfigOptionDescriptorBase {

		/** Position of this option's regex in the configuration's regex list. */
		@XStreamOmitField
		private final int index;

		/** Field used as the option's (string) value field. */
		public static String STRING_FIELD = null;

		/** Constructor. */
		protected NamingRegexOption(String name, int index) {
			super("Regex for " + name, "The regular expression used to check the names of " + name + ".", null,
					EConfigVisibility.DEFAULT, false, false,
					getStringField());
			this.index = index;
		}

		/** Returns the value field. */
		private static Field getStringField() {
			try {
				// The descriptor base needs a Field for the value; this public static placeholder
				// satisfies that while the real value lives in the regex list.
				return NamingRegexOption.class.getField("STRING_FIELD");
			} catch (NoSuchFieldException | SecurityException e) {
				throw new AssertionError("Should not be possible!", e);
			}
		}

		/** Returns the current value of this option in the given configuration. */
		public String getValue(NamingConventionConfiguration configuration) {
			// Reads the live list entry, so a value written by storeValue is seen here without any
			// further lookup.
			return configuration.regexes.get(index);
		}

		/** Checks that the value is a valid regular expression and returns it. */
		@Override
		protected Object parseValue(String regex) throws ProjectConfigurationException {
			try {
				Pattern.compile(regex);
				return regex;
			} catch (PatternSyntaxException e) {
				throw new ProjectConfigurationException(
						"Invalid regular expression '" + regex + "': " + e.getMessage());
			}
		}

		@Override
		public Object obtainDefaultValue() {
			CCSMAssert.isInstanceOf(getConfiguration(), NamingConventionConfiguration.class);
			NamingConventionConfiguration configuration = (NamingConventionConfiguration) getConfiguration();
			// The default is whatever the list holds at this index, so it reflects any value
			// stored before this is called.
			return configuration.regexes.get(index);
		}

		@Override
		protected void storeValue(Object value) throws AssertionError {
			CCSMAssert.isInstanceOf(getConfiguration(), NamingConventionConfiguration.class);
			CCSMAssert.isInstanceOf(value, String.class);

			NamingConventionConfiguration configuration = (NamingConventionConfiguration) getConfiguration();

			// Writes back into the shared list by position, so each option's index must stay tied
			// to its own entry; reordering or removing entries would send values to the wrong
			// rule.
			configuration.regexes.set(index, (String) value);
		}
	}
}
