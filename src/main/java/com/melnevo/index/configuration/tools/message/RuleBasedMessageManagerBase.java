package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.BundleContext;
import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * JSON rule-based MessageManager.
 * <p>
 * This class can take a JSON representation of a list of rules. (See resources
 * for example rule files).
 * <p>
 * This class should be sub-classed to implement tool specific logic e.g. to
 * create a specific key in the description of a rule.
 */
public abstract class RuleBasedMessageManagerBase implements IMessageManager {

	/** Maps rule IDs to Rule objects. */
	private final Map<String, Rule> ruleIdToRule;

	/** The finding category. */
	private final String findingCategory;

	/**
	 * Creates a new instance
	 * 
	 * @param rulesJsonFilePath
	 *            the resource file path to the JSON.
	 * @param findingCategory
	 *            the finding category to use for this message manager.
	 */
	protected RuleBasedMessageManagerBase(String rulesJsonFilePath, String findingCategory)
			throws ProjectConfigurationException {
		// Rules are loaded in the constructor, so a missing or malformed resource makes
		// construction fail.
		this.findingCategory = findingCategory;
		this.ruleIdToRule = new HashMap<>();

		loadRules(rulesJsonFilePath);
	}

	/** Loads the rules from the given file. */
	private void loadRules(String rulesJsonFilePath) throws ProjectConfigurationException {
		try {
			File rulesFile = BundleContext.getInstance().getResourceManager().getResourceAsFile(rulesJsonFilePath);
			// Rules with the same id overwrite earlier ones, so the last one in the file wins.
			Rule[] rules = JsonUtils.deserializeFromJSON(FileSystemUtils.readFileUTF8(rulesFile), Rule[].class);
			for (Rule rule : rules) {
				ruleIdToRule.put(rule.id, rule);
			}
		} catch (IOException | SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** Returns the categorized rules. */
	public Collection<Rule> getRules() {
		// This is a live view of the map, in no defined order.
		return ruleIdToRule.values();
	}

	/** Returns rule for the given id. */
	private Rule getRule(String ruleId) {
		return ruleIdToRule.get(ruleId);
	}

	@Override
	public boolean hasRule(String ruleId) {
		return ruleIdToRule.containsKey(ruleId);
	}

	@Override
	public String getFindingCategoryName() {
		return findingCategory;
	}

	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		// An unknown id passes null to the subclass implementation.
		return getFindingsGroupNameFor(getRule(ruleId));
	}

	@Override
	public String getReadableNameFor(String ruleId) {
		// Throws NullPointerException for an unknown rule id.
		return getRule(ruleId).type;
	}

	/** Returns the findings group-name for the given rule. */
	public abstract String getFindingsGroupNameFor(Rule rule);

	/** Returns the analysis group-name for the given rule. */
	public abstract String getAnalysisGroupNameFor(Rule rule);

	/**
	 * Returns the {@link EFindingEnablement} for the given rule. This determines
	 * the default set of enabled rules.
	 */
	public abstract EFindingEnablement getFindingEnablementFor(Rule rule);

	/**
	 * Creates pretty description names for findings descriptors.
	 */
	public String getFindingsDescriptorNameFor(Rule rule) {
		// For example, message "Unused variable" with id "CS0168" gives "Unused variable
		// (CS0168)".
		return rule.message + " (" + rule.id + ")";
	}
}
