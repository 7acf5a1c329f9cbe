package eu.galriro.check.framework.shallowparser.framework;

/** The coarse kinds of entities produced by the shallow parsers. */
public enum EShallowEntityType {

	/** A module, program or namespace-like unit. */
	MODULE,

	/** A type such as a class, interface or enum. */
	TYPE,

	/** A method, function, procedure or lambda. */
	METHOD,

	/** An attribute (field, global variable, data item). */
	ATTRIBUTE,

	/** A statement within a method or program body. */
	STATEMENT,

	/** Meta information such as imports, includes, annotations or labels. */
	META
}
