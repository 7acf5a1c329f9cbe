package com.melnevo.index.configuration.tools.message;

/** Maps the rule ids reported by an analysis tool to findings groups and names. */
public interface IMessageManager {

	/** Returns whether the rule is known. */
	boolean hasRule(String ruleId);

	/** Returns the name of the finding category of the tool. */
	String getFindingCategoryName();

	/** Returns the findings group name for the rule. */
	String getFindingsGroupNameFor(String ruleId);

	/** Returns the readable name of the rule. */
	String getReadableNameFor(String ruleId);
}
