/*
 * Picks the message manager that describes a Roslyn rule id, so the report parser can name, group
 * and categorize its findings. The constructor builds a map from a two-letter rule prefix to one
 * of two prefix-based managers. A lookup first uses the id's prefix, then falls back to the
 * external-tool manager for Roslyn. It returns null when no manager knows the rule. The logger
 * given at construction receives errors for ids whose form does not fit.
 */
package com.melnevo.service.upload.roslyn;

import com.melnevo.index.configuration.tools.message.CSCompilerWarningsMessageManager;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.configuration.tools.message.FxCopMessageManager;
import com.melnevo.index.configuration.tools.message.IMessageManager;
import com.melnevo.index.configuration.tools.message.RulePrefixMessageManagerBase;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Provides {@link IMessageManager}s for the Roslyn report upload.
 */
public class RoslynMessageManagerProvider {

	/**
	 * Must match the whole id: two upper-case letters followed by at least one digit, for example
	 * AB123; ab123 and AB12x do not match.
	 */
	private static final Pattern RULE_PREFIX_PATTERN = Pattern.compile("[A-Z]{2}[0-9]+");

	/**
	 * Keyed by each manager's own rule prefix; if two managers reported the same prefix, the later
	 * put would replace the earlier one.
	 */
	private final Map<String, RulePrefixMessageManagerBase> rulePrefixToMessageManager;
	private final ILogger logger;

	/**
	 * Constructor
	 */
	public RoslynMessageManagerProvider(ILogger logger) throws ProjectConfigurationException {
		CCSMAssert.isNotNull(logger, "Message manager provider requires a non-null logger.");

		// Only these two managers are reachable by prefix; every other rule can only be served by
		// the external-tool fallback.
		Set<RulePrefixMessageManagerBase> messageManagers = CollectionUtils.asHashSet(
				FxCopMessageManager.getInstance(),
				CSCompilerWarningsMessageManager.getInstance());

		this.logger = logger;
		rulePrefixToMessageManager = new HashMap<>();
		for (RulePrefixMessageManagerBase messageManager : messageManagers) {
			rulePrefixToMessageManager.put(messageManager.getRulePrefix(), messageManager);
		}
	}

	/**
	 * Returns an appropriate message manager for the given rule if existing or
	 * <code>null</code> if none is appropriate.
	 * <p>
	 * Note: External rules- and managers are also a possibility.
	 */
	public IMessageManager getMessageManger(String ruleId) throws ProjectConfigurationException {
		// Null when the id has an unexpected form; the lookup then goes straight to the fallback
		// instead of failing.
		String prefix = getPrefix(ruleId);

		IMessageManager messageManager = null;
		if (prefix != null) {
			messageManager = rulePrefixToMessageManager.get(prefix);
		}

		// Falls back also when a prefix manager exists but does not know this rule, so a known
		// prefix does not hide a rule that is only defined externally.
		if (messageManager == null || !messageManager.hasRule(ruleId)) {
			messageManager = ExternalAnalysisToolMessageManager.getInstance(EAnalysisTool.ROSLYN);
		}

		// The fallback is checked again because it may lack the rule too, or be null; in that case
		// callers get null and must skip the result.
		if (messageManager != null && messageManager.hasRule(ruleId)) {
			return messageManager;
		}
		return null;
	}

	private String getPrefix(String ruleId) {
		if (RULE_PREFIX_PATTERN.matcher(ruleId).matches()) {
			// Given the match above, the first two characters are the letters, so AB123 yields AB.
			return ruleId.substring(0, 2);
		} else {
			// Logged as an error but not thrown, so one oddly formed id does not stop the import.
			logger.error("Rule '" + ruleId + "' doesn't match the expected pattern '" + RULE_PREFIX_PATTERN.pattern()
					+ "'.");
			return null;
		}
	}
}
