package com.melnevo.index.configuration;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration of the checks of the check framework (built-in and custom checks found by the
 * {@link CheckRegistry}): one finding per check, grouped by the check's group, reported in the
 * category "Code Anomalies" (as the check context reports them) and run by one analysis trigger.
 */
public class ChecksConfiguration extends AnalysisConfigurationBase {

	/** The finding category of the checks. */
	public static final String CATEGORY_NAME = AnalysisContributor.CODE_ANOMALIES_QI_NAME;

	/** The checks by name. */
	private final Map<String, ACheck> checks = new LinkedHashMap<>();

	/** The findings by check name. */
	private final Map<String, FindingDescriptor> findings = new LinkedHashMap<>();

	/** Constructor. */
	public ChecksConfiguration() throws ProjectConfigurationException {
		try {
			// The same check can be created for several languages; putIfAbsent keeps the first
			// annotation per check name.
			for (ELanguage language : ELanguage.values()) {
				for (CheckImplementationBase check : CheckRegistry.getInstance().createChecks(language)) {
					ACheck annotation = check.getClass().getAnnotation(ACheck.class);
					checks.putIfAbsent(annotation.name(), annotation);
				}
			}
		} catch (ReflectiveOperationException e) {
			// Any failure to instantiate a check aborts the whole configuration.
			throw new ProjectConfigurationException("Could not instantiate the checks: " + e.getMessage(), e);
		}
		for (ACheck check : checks.values()) {
			EnumSet<ELanguage> checkLanguages = EnumSet.noneOf(ELanguage.class);
			// noneOf plus addAll also works for a check without languages, where EnumSet.copyOf
			// would throw on an empty collection.
			checkLanguages.addAll(Arrays.asList(check.languages()));
			FindingDescriptor finding = new FindingDescriptor(check.name(), EAnalysisTool.MELNEVO, checkLanguages,
					check.defaultEnablement(), check.description());
			findings.put(check.name(), finding);
			// The descriptors are kept by name, so configureProject and registerQualityIndicators
			// use the very same instances.
			addFinding(finding);
		}
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		for (Map.Entry<String, FindingDescriptor> entry : findings.entrySet()) {
			// Every check enters the findings schema, whatever the project's languages are.
			proxy.addFindingsSchemaEntry(CATEGORY_NAME, entry.getKey(), entry.getValue());
		}
		proxy.createTrigger(new TriggerBuilder("com.melnevo.index.findings.CheckAnalysis", ETriggerConcurrency.PARALLEL));
	}

	/** Registers one group per check group containing a check for one of the languages. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		Map<String, AnalysisGroupDescriptor> groups = new LinkedHashMap<>();
		for (ACheck check : checks.values()) {
			// Checks for none of the project's languages get no group.
			if (Arrays.stream(check.languages()).noneMatch(languages::contains)) {
				continue;
			}
			// One group per group name, in the order the checks were first found.
			groups.computeIfAbsent(check.groupName(), name -> new AnalysisGroupDescriptor(name)).add(findings.get(check.name()));
		}
		for (AnalysisGroupDescriptor group : groups.values()) {
			template.registerAnalysisGroup(group);
			AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template).addGroup(group);
		}
		// Without any matching group the configuration itself is not registered.
		if (!groups.isEmpty()) {
			template.registerConfiguration(this);
		}
	}
}
