package org.solmerio.engine.core.driver.specification;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.driver.declaration.ProcessorDeclaration;
import org.solmerio.engine.core.driver.error.BlockFileException;
import org.solmerio.engine.core.driver.error.ErrorLocation;

/**
 * Specification of a block: its parameters, its processor declarations (run in order) and its outputs.
 */
public class BlockSpecification {

	/** The loader that created the block. */
	private final SpecificationLoader loader;

	/** The name. */
	private final String name;

	/** The file the block comes from. */
	private final File file;

	/** The parameters by name. */
	private final Map<String, BlockSpecificationParameter> parameters = new LinkedHashMap<>();

	/** The processor declarations by name. */
	private final Map<String, ProcessorDeclaration> declarations = new LinkedHashMap<>();

	/** The outputs. */
	private final List<BlockSpecificationOutput> outputs = new ArrayList<>();

	/** Constructor. */
	public BlockSpecification(SpecificationLoader loader, String name, File file) {
		// Declarations keep insertion order (LinkedHashMap). readBlock inserts them in document
		// order, which is execution order.
		this.loader = loader;
		this.name = name;
		this.file = file;
	}

	/** Returns the loader. */
	public SpecificationLoader getLoader() {
		return loader;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the location of the block for error messages. */
	public ErrorLocation getErrorLocation() {
		// The location is created fresh on each call from the block file.
		return new ErrorLocation(file);
	}

	/** Adds a parameter. */
	public void addParam(BlockSpecificationParameter parameter) throws BlockFileException {
		// Parameter names are unique within a block. A duplicate is an error in the block file.
		if (parameters.containsKey(parameter.getName())) {
			throw new BlockFileException("Duplicate parameter " + parameter.getName(), getErrorLocation());
		}
		parameters.put(parameter.getName(), parameter);
	}

	/** Adds an output. */
	public void addOutput(BlockSpecificationOutput output) throws BlockFileException {
		// Output names are unique within a block; they are checked by a linear scan.
		for (BlockSpecificationOutput existing : outputs) {
			if (existing.getName().equals(output.getName())) {
				throw new BlockFileException("Duplicate output " + output.getName(), getErrorLocation());
			}
		}
		outputs.add(output);
	}

	/** Adds a processor declaration. */
	public void addDeclaration(ProcessorDeclaration declaration) {
		// An existing name would be replaced in its original position. readBlock rejects duplicate
		// names before calling this.
		declarations.put(declaration.getName(), declaration);
	}

	/** Returns the parameter or null. */
	public BlockSpecificationParameter getParameter(String name) {
		return parameters.get(name);
	}

	/** Returns the processor declaration or null. */
	public ProcessorDeclaration getDeclaration(String name) {
		return declarations.get(name);
	}

	/** Returns the processor declarations in order. */
	public List<ProcessorDeclaration> getDeclarations() {
		// Returns a copy in declaration order, so callers cannot change the block's declarations
		// through it.
		return new ArrayList<>(declarations.values());
	}

	/** Returns the outputs. */
	public List<BlockSpecificationOutput> getOutputs() {
		// Returns the live list, not a copy.
		return outputs;
	}
}
