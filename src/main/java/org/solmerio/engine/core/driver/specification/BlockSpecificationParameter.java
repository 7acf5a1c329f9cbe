package org.solmerio.engine.core.driver.specification;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter of a block; its values are given by the block declaration and passed on to processors by references
 * of the form "@parameter.attribute".
 */
public class BlockSpecificationParameter {

	/** The name. */
	private final String name;

	/** The attributes. */
	private final List<BlockSpecificationAttribute> attributes = new ArrayList<>();

	/** Constructor. */
	public BlockSpecificationParameter(String name, BlockSpecification block) {
		this.name = name;
	}

	/** Adds an attribute. */
	public void addAttribute(BlockSpecificationAttribute attribute) {
		// No duplicate check is made here; addReferencedParameter checks names before adding.
		attributes.add(attribute);
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the attributes. */
	public List<BlockSpecificationAttribute> getAttributes() {
		// Returns the live list; addReferencedParameter reads it to avoid duplicate attributes.
		return attributes;
	}
}
