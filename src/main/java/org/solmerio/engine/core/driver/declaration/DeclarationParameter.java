package org.solmerio.engine.core.driver.declaration;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter of a processor declaration with its attribute values.
 */
public class DeclarationParameter {

	/** The name. */
	private final String name;

	/** The attributes. */
	private final List<DeclarationAttribute> attributes = new ArrayList<>();

	/** Constructor. */
	public DeclarationParameter(String name, ProcessorDeclaration declaration) {
		this.name = name;
	}

	/** Adds an attribute. */
	public void addAttribute(DeclarationAttribute attribute) {
		// Order is kept and names may repeat. BlockInstance then keeps the values of the last
		// attribute with a name.
		attributes.add(attribute);
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the attributes. */
	public List<DeclarationAttribute> getAttributes() {
		// Returns the live list, not a copy.
		return attributes;
	}
}
