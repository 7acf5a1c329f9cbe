package eu.galriro.check.framework.shallowparser.languages.python;

/** The states of the {@link PythonShallowParser}. */
public enum EPythonParserState {

	/** At module level and within the blocks of classes, functions and compound statements. */
	IN_BLOCK
}
