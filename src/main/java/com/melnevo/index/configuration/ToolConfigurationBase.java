package com.melnevo.index.configuration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for contributors configuring findings and other analysis aspects
 * relevant for a certain analysis tool.
 */
public abstract class ToolConfigurationBase extends AnalysisConfigurationBase {

	/** The tool for which we contribute the finding(s). */
	protected final EAnalysisTool tool;

	/** The finding category name. */
	private final String categoryName;

	/** Suffix for the analysis groups. */
	private final String analysisGroupSuffix;

	/** Analysis groups. */
	private final Map<String, AnalysisGroupDescriptor> groupDescriptors = new HashMap<>();

	/**
	 * Finding descriptors. Maps findings group name to descriptor.
	 */
	private final Map<String, FindingDescriptor> findingDescriptors = new HashMap<>();

	/**
	 * Create a new contributor.
	 *
	 * @param tool
	 *            the tool for which we contribute anomalies. Must not be
	 *            <code>null</code>.
	 * @param categoryName
	 *            the finding category name. Must not be <code>null</code>.
	 * @param analysisGroupSuffix
	 *            optional suffix for analysis groups.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String analysisGroupSuffix) {
		// A null suffix becomes "", so the concatenation in getGroup and the stripSuffix call in
		// registerQualityIndicators need no null check. For example, suffix "C#" is stored as "
		// (C#)".
		this.tool = tool;
		this.categoryName = categoryName;
		if (analysisGroupSuffix == null) {
			this.analysisGroupSuffix = "";
		} else {
			this.analysisGroupSuffix = " (" + analysisGroupSuffix + ")";
		}
	}

	/**
	 * Register a finding. Not that this supports aggregation of findings to
	 * groups, so not all findings of interest must be registered separately
	 * here. The parameter <code>findingsGroupName</code> should be fine-grained
	 * as it must uniquely identify the finding.
	 */
	protected void registerFinding(FindingDescriptor finding, AnalysisGroupDescriptor group, String findingsGroupName) {
		addFinding(finding);
		group.add(finding);
		// Keyed by findingsGroupName, so registering the same name again replaces the schema
		// entry. addFinding and group.add still run for both descriptors.
		findingDescriptors.put(findingsGroupName, finding);
	}

	/** Retrieve the group for the given name. Create if necessary. */
	protected AnalysisGroupDescriptor getGroup(String groupName) {
		// Groups are keyed by their suffixed name, so repeated calls with the same base name
		// return one shared descriptor. For example, "Warnings" becomes "Warnings (C#)".
		groupName += analysisGroupSuffix;
		AnalysisGroupDescriptor group = groupDescriptors.get(groupName);
		if (group == null) {
			group = new AnalysisGroupDescriptor(groupName);
			groupDescriptors.put(groupName, group);
		}

		return group;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		for (Map.Entry<String, FindingDescriptor> entry : findingDescriptors.entrySet()) {
			proxy.addFindingsSchemaEntry(categoryName, entry.getKey(), entry.getValue());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		// Contributes no groups or indicators unless this tool is among the selected tools.
		if (!tools.contains(tool)) {
			return;
		}

		for (AnalysisGroupDescriptor group : groupDescriptors.values()) {
			template.registerAnalysisGroup(group);

			// The suffix is removed so subclasses decide on the base name only. For example,
			// "Warnings (C#)" is passed as "Warnings".
			QualityIndicatorTemplate indicator = determineQualityIndicator(template,
					StringUtils.stripSuffix(group.getName(), analysisGroupSuffix));
			// A null indicator leaves the group registered but attached to no indicator.
			if (indicator != null) {
				indicator.addGroup(group);
			}
		}
	}

	/**
	 * Determine the quality indicator to which the given group should be added.
	 *
	 * @param template
	 *            the template to use.
	 * @param groupName
	 *            the name of the group (without any suffix).
	 */
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template, String groupName) {
		// Default: every group of this tool goes to the code anomalies indicator.
		return AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template);
	}
}
