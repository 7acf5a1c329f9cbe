package org.solmerio.engine.core.driver.specification;

import org.solmerio.engine.core.driver.declaration.ProcessorDeclaration;
import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.lib.commons.reflect.ClassType;

/**
 * An output of a block: the result of one of its processors, referenced as "@" followed by the processor
 * declaration's name.
 */
public class BlockSpecificationOutput {

	/** The name. */
	private final String name;

	/** The reference to the processor declaration. */
	private final String reference;

	/** The block. */
	private final BlockSpecification block;

	/** Constructor. */
	public BlockSpecificationOutput(String name, String reference, BlockSpecification block) {
		this.name = name;
		this.reference = reference;
		this.block = block;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the name of the referenced processor declaration. */
	public String getProcessorDeclarationName() {
		// Drops the first character without checking it, so "@sum" gives "sum".
		return reference.substring(1);
	}

	/** Returns the reference. */
	public String getReference() {
		return reference;
	}

	/** Returns the type (that of the referenced processor's output); null if the reference cannot be resolved. */
	public ClassType getType() {
		// Resolved on every call against the block and its loader; the result is not cached.
		ProcessorDeclaration declaration = block.getDeclaration(getProcessorDeclarationName());
		if (declaration == null) {
			return null;
		}
		try {
			// Uses the first output only; ProcessorSpecification always builds exactly one. An
			// unknown processor class gives null here instead of an exception.
			return block.getLoader().getProcessorSpecification(declaration.getProcessorClassName()).getOutputs()[0]
					.getType();
		} catch (DriverException e) {
			return null;
		}
	}
}
