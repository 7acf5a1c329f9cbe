package org.solmerio.engine.core.driver.declaration;

/**
 * An attribute value of a processor parameter in a block: a literal, or a reference "@parameter.attribute" to a
 * block parameter or "@processor" to the result of another processor of the block.
 */
public class DeclarationAttribute {

	/** The name. */
	private final String name;

	/** The value. */
	private final String value;

	/** Constructor. */
	public DeclarationAttribute(String name, String value, DeclarationParameter parameter) {
		this.name = name;
		this.value = value;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the value. */
	public String getValue() {
		return value;
	}

	/** Returns whether the value is a reference. */
	public boolean isReference() {
		// Any value beginning with "@" counts as a reference, so a literal can never begin with
		// "@".
		return value.startsWith("@");
	}

	/** Returns the referenced name (the value without "@"). */
	public String getReferencedName() {
		// For example "@input.dir" gives "input.dir". Only meaningful when isReference is true.
		return value.substring(1);
	}
}
