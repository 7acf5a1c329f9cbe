package org.solmerio.engine.core.driver.specification;

/**
 * An attribute of a block parameter.
 */
public class BlockSpecificationAttribute {

	/** The name. */
	private final String name;

	/** The parameter. */
	private final BlockSpecificationParameter parameter;

	/** Constructor. */
	public BlockSpecificationAttribute(String name, BlockSpecificationParameter parameter) {
		this.name = name;
		this.parameter = parameter;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the parameter. */
	public BlockSpecificationParameter getParameter() {
		return parameter;
	}
}
