package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * Lazily created singleton loading the Cppcheck rules from a bundled JSON file. The category of a
 * rule is its Cppcheck severity (error, warning, style, performance, portability, information).
 */
public class CppcheckMessageManager extends RuleBasedMessageManagerBase {

	/** The singleton instance. */
	private static CppcheckMessageManager instance;

	/** Constructor. */
	private CppcheckMessageManager() throws ProjectConfigurationException {
		super("cppcheck/cppcheck-rules.json", "Cppcheck");
	}

	/** Returns the singleton instance. */
	public static synchronized CppcheckMessageManager getInstance() throws ProjectConfigurationException {
		// The method is synchronized, so concurrent first calls load the file once. If loading
		// throws, instance stays null and the next call tries again.
		if (instance == null) {
			instance = new CppcheckMessageManager();
		}
		return instance;
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		return rule.id;
	}

	/** {@inheritDoc} */
	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		// For example, category "style" gives the analysis group "Cppcheck style".
		return "Cppcheck " + rule.category;
	}

	/** Errors are red, information is off, everything else yellow. */
	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// The comparison is case-insensitive; any other category, including null, is YELLOW.
		if ("error".equalsIgnoreCase(rule.category)) {
			return EFindingEnablement.RED;
		}
		if ("information".equalsIgnoreCase(rule.category)) {
			return EFindingEnablement.OFF;
		}
		return EFindingEnablement.YELLOW;
	}
}
