/*
 * Lazily created singleton message manager for C# compiler warnings, built from a bundled JSON
 * rule file with the category "CSCompiler" and the rule prefix "CS". A rule's analysis group is
 * "Compiler warning " followed by its category, its findings group is its bare id, and every rule
 * defaults to YELLOW.
 */
package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

public class CSCompilerWarningsMessageManager extends RulePrefixMessageManagerBase {

	private static final String COMPILER_WARNIGNS_JSON_FILE = "cs-compiler/cscompiler-rules.json";

	private static final String CATEGORY_NAME = "CSCompiler";

	private static final String RULE_PREFIX = "CS";

	private static CSCompilerWarningsMessageManager instance;

	private CSCompilerWarningsMessageManager() throws ProjectConfigurationException {
		super(COMPILER_WARNIGNS_JSON_FILE, CATEGORY_NAME, RULE_PREFIX);
	}

	/**
	 * The first call builds the instance. If loading throws, instance stays null and the next call
	 * tries again.
	 */
	public static CSCompilerWarningsMessageManager getInstance() throws ProjectConfigurationException {
		if (instance == null) {
			instance = new CSCompilerWarningsMessageManager();
		}
		return instance;
	}

	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		return "Compiler warning " + rule.category;
	}

	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		return rule.id;
	}

	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		return EFindingEnablement.YELLOW;
	}
}
