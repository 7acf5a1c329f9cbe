package com.melnevo.index.configuration.tools;

/** A rule of an analysis tool, as read from the tool's JSON rule file. */
public class Rule {

	/** The id of the rule, e.g. "CA1000". */
	public String id;

	/** The readable name of the rule. */
	public String type;

	/** The message describing a violation of the rule. */
	public String message;

	/** The category the rule belongs to, e.g. "Design" or "performance". */
	public String category;
}
