package org.solmerio.engine.core.driver.declaration;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.driver.specification.BlockSpecification;

/**
 * A processor used in a block: its name in the block, its class and its parameter values.
 */
public class ProcessorDeclaration {

	/** The name in the block. */
	private final String name;

	/** The processor class name. */
	private final String processorClassName;

	/** The parameters. */
	private List<DeclarationParameter> parameters = new ArrayList<>();

	/** Constructor. */
	public ProcessorDeclaration(String name, String processorClassName, BlockSpecification block) {
		this.name = name;
		this.processorClassName = processorClassName;
	}

	/** Sets the parameters. */
	public void setParameters(List<DeclarationParameter> parameters) {
		// The list is copied, so later changes to the given list do not reach this declaration.
		this.parameters = new ArrayList<>(parameters);
	}

	/** Returns the name in the block. */
	public String getName() {
		// The key for this processor's state and result in BlockInstance, and the name that
		// "@name" references resolve against.
		return name;
	}

	/** Returns the processor class name. */
	public String getProcessorClassName() {
		return processorClassName;
	}

	/** Returns the parameters. */
	public List<DeclarationParameter> getParameters() {
		return parameters;
	}
}
