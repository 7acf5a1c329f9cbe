package com.melnevo.index.configuration.tools.message;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Rule based message manager for a tool whose rule ids all start with the same prefix (e.g. "CA"). */
public abstract class RulePrefixMessageManagerBase extends RuleBasedMessageManagerBase {

	/** The prefix of the rule ids. */
	private final String rulePrefix;

	/** Constructor. */
	protected RulePrefixMessageManagerBase(String rulesJsonFilePath, String findingCategory, String rulePrefix)
			throws ProjectConfigurationException {
		// The base constructor runs first, so rulePrefix is still null while the rule file is
		// being loaded there.
		super(rulesJsonFilePath, findingCategory);
		this.rulePrefix = rulePrefix;
	}

	/** Returns the prefix of the rule ids. */
	public String getRulePrefix() {
		return rulePrefix;
	}
}
