package org.solmerio.engine.core.driver.specification;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.core.driver.declaration.DeclarationAttribute;
import org.solmerio.engine.core.driver.declaration.DeclarationParameter;
import org.solmerio.engine.core.driver.declaration.ProcessorDeclaration;
import org.solmerio.engine.core.driver.error.BlockFileException;
import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.error.EDriverExceptionType;
import org.solmerio.engine.core.driver.error.ErrorLocation;

/**
 * Loads and caches block and processor specifications. Blocks are provided by
 * {@link #loadAndStoreFromOtherLocation(String)}, which subclasses implement; processors are the classes of the
 * bundles, found with the thread's context class loader.
 */
public class SpecificationLoader {

	/** The block specifications by name. */
	private final Map<String, BlockSpecification> blocks = new HashMap<>();

	/** The processor specifications by class name. */
	private final Map<String, ProcessorSpecification> processors = new HashMap<>();

	/**
	 * Constructor. This loader reads no block files (baseDir, may be null) and finds the processors of all bundles
	 * through the context class loader, so the arguments only describe the environment.
	 */
	public SpecificationLoader(File baseDir, BundlesConfiguration bundlesConfig) {
		// see the parameter documentation
	}

	/** Returns the block specification, or null if there is no block of that name. */
	public synchronized BlockSpecification getBlockSpecification(String name) throws DriverException {
		BlockSpecification block = blocks.get(name);
		if (block == null && loadAndStoreFromOtherLocation(name)) {
			block = blocks.get(name);
		}
		return block;
	}

	/**
	 * Tries to create the block of the given name and store it with
	 * {@link #checkAndStoreBlockSpec(BlockSpecification, String, ErrorLocation)}. Returns whether a block was stored;
	 * this implementation knows no other location.
	 */
	protected boolean loadAndStoreFromOtherLocation(String blockName) throws DriverException {
		return false;
	}

	/** Returns the specification of the processor class. */
	public synchronized ProcessorSpecification getProcessorSpecification(String className) throws DriverException {
		ProcessorSpecification processor = processors.get(className);
		if (processor == null) {
			Class<?> type;
			try {
				type = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
			} catch (ClassNotFoundException | LinkageError e) {
				throw new DriverException(EDriverExceptionType.PROCESSOR_CLASS_NOT_FOUND,
						"Processor class " + className + " not found", new ErrorLocation(getClass()));
			}
			processor = new ProcessorSpecification(type);
			processors.put(className, processor);
		}
		return processor;
	}

	/**
	 * Checks that the processors of the block exist and that their parameters, attributes and references to block
	 * parameters and processors are valid, then stores the block under the name.
	 */
	protected synchronized void checkAndStoreBlockSpec(BlockSpecification block, String name, ErrorLocation location)
			throws DriverException {
		for (ProcessorDeclaration declaration : block.getDeclarations()) {
			ProcessorSpecification processor = getProcessorSpecification(declaration.getProcessorClassName());
			for (DeclarationParameter parameter : declaration.getParameters()) {
				ProcessorSpecificationParameter specification = processor.getParameter(parameter.getName());
				if (specification == null) {
					throw new BlockFileException("Processor " + processor.getName() + " has no parameter "
							+ parameter.getName(), location);
				}
				for (DeclarationAttribute attribute : parameter.getAttributes()) {
					checkAttribute(block, specification, attribute, location);
				}
			}
		}
		for (BlockSpecificationOutput output : block.getOutputs()) {
			if (block.getDeclaration(output.getProcessorDeclarationName()) == null) {
				throw new BlockFileException("Output " + output.getName() + " references unknown processor "
						+ output.getReference(), location);
			}
		}
		blocks.put(name, block);
	}

	/** Checks that the attribute exists and that a reference in its value can be resolved. */
	private static void checkAttribute(BlockSpecification block, ProcessorSpecificationParameter parameter,
			DeclarationAttribute attribute, ErrorLocation location) throws BlockFileException {
		if (parameter.getAttributes().stream().noneMatch(a -> a.getName().equals(attribute.getName()))) {
			throw new BlockFileException("Parameter " + parameter.getName() + " has no attribute " + attribute.getName(),
					location);
		}
		if (!attribute.isReference()) {
			return;
		}
		String[] parts = attribute.getReferencedName().split("\\.", 2);
		BlockSpecificationParameter blockParameter = block.getParameter(parts[0]);
		if (parts.length == 2 && (blockParameter == null
				|| blockParameter.getAttributes().stream().noneMatch(a -> a.getName().equals(parts[1])))) {
			throw new BlockFileException("Unknown block parameter attribute " + attribute.getValue(), location);
		}
		if (parts.length == 1 && block.getDeclaration(parts[0]) == null) {
			throw new BlockFileException("Unknown processor " + attribute.getValue(), location);
		}
	}
}
