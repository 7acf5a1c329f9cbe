package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Lazily created singleton loading the FxCop (code analysis) rules from a bundled JSON file. */
public class FxCopMessageManager extends RulePrefixMessageManagerBase {

	/** The singleton instance. */
	private static FxCopMessageManager instance;

	/** Constructor. */
	private FxCopMessageManager() throws ProjectConfigurationException {
		// Rule ids share the prefix "CA", as in "CA1000".
		super("fxcop/fxcop-rules.json", "FxCop", "CA");
	}

	/** Returns the singleton instance. */
	public static synchronized FxCopMessageManager getInstance() throws ProjectConfigurationException {
		// The method is synchronized, so concurrent first calls load the file once. If loading
		// throws, instance stays null and the next call tries again.
		if (instance == null) {
			instance = new FxCopMessageManager();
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
		return rule.category;
	}

	/** Rules of the security and reliability categories are red, all others yellow. */
	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// The comparison is case-insensitive; a null or any other category gives YELLOW.
		if ("Security".equalsIgnoreCase(rule.category) || "Reliability".equalsIgnoreCase(rule.category)) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}
}
