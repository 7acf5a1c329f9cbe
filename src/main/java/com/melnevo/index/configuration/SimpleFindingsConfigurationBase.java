package com.melnevo.index.configuration;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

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

/**
 * Base class of configurations of analyses of our own whose findings are of one category and, together with the
 * exposed options, form one analysis group of a quality indicator.
 */
public abstract class SimpleFindingsConfigurationBase extends AnalysisConfigurationBase {

	/** The finding category. */
	private final String categoryName;

	/** The name of the analysis group. */
	private final String groupName;

	/** The name of the quality indicator the group belongs to. */
	private final String indicatorName;

	/** The languages of the findings. */
	private final Set<ELanguage> languages;

	/** The names of the fields of the exposed options, in the order they are shown. */
	private final String[] optionFields;

	/** The findings by findings group (as used by the analysis). */
	private final Map<String, FindingDescriptor> findings = new LinkedHashMap<>();

	/** Constructor. */
	protected SimpleFindingsConfigurationBase(String categoryName, String groupName, String indicatorName,
			Set<ELanguage> languages, String... optionFields) {
		this.categoryName = categoryName;
		this.groupName = groupName;
		this.indicatorName = indicatorName;
		this.languages = languages;
		this.optionFields = optionFields;
	}

	/** Creates and adds a finding. */
	protected void addSimpleFinding(String findingsGroup, String name, EFindingEnablement enablement,
			String description) {
		// Each descriptor gets its own copy of the languages. EnumSet.copyOf throws
		// IllegalArgumentException for an empty set that is not an EnumSet.
		FindingDescriptor finding = new FindingDescriptor(name, EAnalysisTool.MELNEVO, EnumSet.copyOf(languages),
				enablement, description);
		// A repeated findings group replaces the map entry, yet both descriptors are passed to
		// addFinding.
		findings.put(findingsGroup, finding);
		addFinding(finding);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The map keeps insertion order, so schema entries follow the order of the
		// addSimpleFinding calls.
		for (Map.Entry<String, FindingDescriptor> entry : findings.entrySet()) {
			proxy.addFindingsSchemaEntry(categoryName, entry.getKey(), entry.getValue());
		}
		// Schema entries are added before the subclass creates its triggers.
		createTriggers(proxy);
	}

	/** Creates the triggers of the analyses. */
	protected abstract void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException;

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The languages and tools arguments are not used, so the group is registered for every
		// project.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(groupName);
		for (FindingDescriptor finding : findings.values()) {
			group.add(finding);
		}
		for (String optionField : optionFields) {
			group.add(getOptionForField(optionField));
		}
		template.registerAnalysisGroup(group);
		// The indicator template is created on first use, so several configurations can share one
		// indicator by name.
		template.getOrCreateQualityIndicatorTemplate(indicatorName).addGroup(group);
		template.registerConfiguration(this);
	}
}
