package org.solmerio.engine.core.driver.specification;

/**
 * An attribute of a block parameter.
 */
public class BlockSpecificationAttribute {

	/** The name. */
	private final String name;

	/** Constructor. */
	public BlockSpecificationAttribute(String name, BlockSpecificationParameter parameter) {
		// Names are unique within a parameter: addReferencedParameter adds an attribute only when
		// none of that name exists.
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}
}
