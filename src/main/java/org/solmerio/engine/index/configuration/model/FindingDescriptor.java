package org.solmerio.engine.index.configuration.model;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.enums.EnumUtils;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * A finding type produced by a configuration. Its enablement decides whether
 * the findings are reported and in which color.
 */
public class FindingDescriptor extends ConfigurationItemBase {

	/** The tool producing the findings. */
	private final EAnalysisTool tool;

	/** The languages the findings are reported for. */
	private final EnumSet<ELanguage> languages;

	/** The enablement. */
	private EFindingEnablement enablement;

	/** Descriptions of the finding properties by property name. */
	private final Map<String, String> propertyDescriptions = new HashMap<>();

	/** The quality indicator the findings are reported in (null if not mapped). */
	private String mappedCategoryName;

	/** The group the findings are reported in (null if not mapped). */
	private String mappedGroupName;

	/** Constructor. */
	public FindingDescriptor(String name, EAnalysisTool tool, EnumSet<ELanguage> languages,
			EFindingEnablement enablement, String description) {
		super(name, description, EConfigVisibility.DEFAULT);
		this.tool = tool;
		// The EnumSet overload of copyOf also accepts an empty set. Later changes to the caller's
		// set do not reach this descriptor.
		this.languages = EnumSet.copyOf(languages);
		this.enablement = enablement;
	}

	/** Returns the enablement. */
	public EFindingEnablement getEnablement() {
		return enablement;
	}

	/** Sets the description of a finding property. */
	public void setPropertyDescription(String propertyName, String description) {
		propertyDescriptions.put(propertyName, description);
	}

	/** Returns the descriptions of the finding properties by property name. */
	public Map<String, String> getPropertyDescriptions() {
		// Returns the field itself, so changes through the returned map change the descriptions
		// that are written to the findings schema.
		return propertyDescriptions;
	}

	/** Sets the quality indicator and group the findings are reported in. */
	public void setMappedCategoryAndGroup(String categoryName, String groupName) {
		// Both names are replaced together. Once the category is non-null, the group is used as
		// given, even if it is null.
		this.mappedCategoryName = categoryName;
		this.mappedGroupName = groupName;
	}

	/** Returns the quality indicator the findings are reported in (null if not mapped). */
	public String getMappedCategoryName() {
		return mappedCategoryName;
	}

	/** Returns the group the findings are reported in (null if not mapped). */
	public String getMappedGroupName() {
		return mappedGroupName;
	}

	/** Returns whether the producing tool is among the given tools. */
	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> tools) {
		// Findings are tied to exactly one tool.
		return tools.contains(tool);
	}

	/** Sets the enablement from its name (e.g. "RED"). */
	@Override
	public void setValue(String value) throws ProjectConfigurationException {
		// A null result counts as an unknown name.
		EFindingEnablement newEnablement = EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, value);
		if (newEnablement == null) {
			// Throwing before the assignment keeps the previous enablement.
			throw new ProjectConfigurationException("Invalid enablement for finding " + getName() + ": " + value);
		}
		enablement = newEnablement;
	}
}
