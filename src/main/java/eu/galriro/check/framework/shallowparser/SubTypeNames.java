package eu.galriro.check.framework.shallowparser;

/** Names of entity subtypes shared by the shallow parsers of several languages. */
public class SubTypeNames {

	/** Subtypes of conditional statements of if/else-if chains. */
	public static final String[] IF_CONDITION_SUB_TYPE_NAMES = { "if", "else if", "elseif", "elsif" };

	/** Subtypes of if-like statements that have an alternative (false) branch of their own. */
	public static final String[] IF_CONDITION_CONDITIONAL_SUB_TYPE_NAMES = { "if", "else if", "elseif" };

	/** Subtypes of loops with a condition. */
	public static final String[] LOOP_SUB_TYPE_NAMES = { "while", "for", "foreach", "do", "repeat" };
}
