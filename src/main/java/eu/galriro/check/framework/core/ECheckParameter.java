package eu.galriro.check.framework.core;

/** Data a check needs from the analysis besides the tokens. */
public enum ECheckParameter {

	/** The shallow entities (AST) of the element. */
	ABSTRACT_SYNTAX_TREE
}
