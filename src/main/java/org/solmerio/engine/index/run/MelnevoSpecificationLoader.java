/*
 * Lets a processor be requested by name as though it were a block. When the base loader reaches
 * this fallback, the processor specification is looked up. A synthetic block specification is then
 * built. It mirrors the processor's non-synthetic parameters and their attributes, and holds one
 * processor declaration named "processor" that forwards each attribute from the block parameter of
 * the same name. The finished block is checked and stored through the base class like any other
 * block.
 */
package org.solmerio.engine.index.run;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.core.driver.declaration.BlockDeclaration;
import org.solmerio.engine.core.driver.declaration.DeclarationAttribute;
import org.solmerio.engine.core.driver.declaration.DeclarationParameter;
import org.solmerio.engine.core.driver.declaration.ProcessorDeclaration;
import org.solmerio.engine.core.driver.error.BlockFileException;
import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.error.EDriverExceptionType;
import org.solmerio.engine.core.driver.specification.BlockSpecification;
import org.solmerio.engine.core.driver.specification.BlockSpecificationAttribute;
import org.solmerio.engine.core.driver.specification.BlockSpecificationOutput;
import org.solmerio.engine.core.driver.specification.BlockSpecificationParameter;
import org.solmerio.engine.core.driver.specification.ProcessorSpecification;
import org.solmerio.engine.core.driver.specification.ProcessorSpecificationAttribute;
import org.solmerio.engine.core.driver.specification.ProcessorSpecificationParameter;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * {@link SpecificationLoader} that wraps processors into blocks, so a
 * processor can be loaded under its name like a block. If the first output of
 * the processor is of type {@link CommitDescriptor}, the block exposes it as
 * its output.
 */
public class MelnevoSpecificationLoader extends SpecificationLoader {

	/** Constant for the single Processor declaration name. */
	private static final String SINGLE_PROCESSOR_NAME = "processor";

	/** Creates a loader without a base directory. */
	public MelnevoSpecificationLoader(BundlesConfiguration bundlesConfig) {
		// The base directory is passed on as null.
		this(null, bundlesConfig);
	}

	/** Creates the block spec loader. */
	public MelnevoSpecificationLoader(File baseDir,
			BundlesConfiguration bundlesConfig) {
		super(baseDir, bundlesConfig);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean loadAndStoreFromOtherLocation(String blockName)
			throws DriverException {
		ProcessorSpecification processor;
		try {
			processor = getProcessorSpecification(blockName);
		} catch (DriverException e) {
			// Only a missing processor class means the name is unknown here, so false is returned;
			// any other loading error is rethrown.
			if (e.getType() == EDriverExceptionType.PROCESSOR_CLASS_NOT_FOUND) {
				return false;
			}
			throw e;
		}

		BlockSpecification block = createWrapperBlock(blockName, processor);
		// The declaration is added before the check below, so validation sees the complete block.
		addProcessorDeclaration(processor, block);

		// The block's own error location is used, since no block file was read.
		checkAndStoreBlockSpec(block, blockName, block.getErrorLocation());
		return true;
	}

	/**
	 * Creates a block specification wrapping the processor.
	 * 
	 * @throws BlockFileException
	 */
	private BlockSpecification createWrapperBlock(String blockName,
			ProcessorSpecification processor) throws BlockFileException {
		BlockSpecification block = new BlockSpecification(
				this, blockName, new File(blockName));

		// copy all parameters and their attributes
		for (ProcessorSpecificationParameter parameter : processor
				.getNonSyntheticParameters()) {
			// Each block parameter keeps the processor parameter's name, so the "@name.attribute"
			// references built in addProcessorDeclaration resolve.
			BlockSpecificationParameter blockParameter = new BlockSpecificationParameter(
					parameter.getName(), block);
			for (ProcessorSpecificationAttribute attribute : parameter
					.getAttributes()) {
				blockParameter
						.addAttribute(new BlockSpecificationAttribute(attribute
								.getName(), blockParameter));
			}
			block.addParam(blockParameter);
		}

		// Only the first output is checked, and its base class must equal CommitDescriptor
		// exactly; a subclass does not qualify.
		if (processor.getOutputs()[0].getType().getBaseClass()
				.equals(CommitDescriptor.class)) {
			// output the new commit descriptor
			BlockSpecificationOutput output = new BlockSpecificationOutput(
					"output-commit", "@" + SINGLE_PROCESSOR_NAME, block);
			// The output value "@processor" refers to the single declaration, so the block's
			// output is that processor's result.
			block.addOutput(output);
		}
		return block;
	}

	/** Adds a declaration for the processor to the block. */
	private static void addProcessorDeclaration(
			ProcessorSpecification processor, BlockSpecification block) {
		ProcessorDeclaration processorDeclaration = new ProcessorDeclaration(
				SINGLE_PROCESSOR_NAME, processor.getName(), block);

		List<DeclarationParameter> processorParameters = new ArrayList<DeclarationParameter>();
		for (ProcessorSpecificationParameter parameter : processor
				.getNonSyntheticParameters()) {
			DeclarationParameter processorParameter = new DeclarationParameter(
					parameter.getName(), processorDeclaration);

			for (ProcessorSpecificationAttribute attribute : parameter
					.getAttributes()) {
				// For example, parameter "input" with attribute "ref" gives the value
				// "@input.ref", which reads the attribute of the same name on the wrapping block's
				// parameter.
				String attributeValue = "@" + parameter.getName() + "."
						+ attribute.getName();
				processorParameter.addAttribute(new DeclarationAttribute(
						attribute.getName(), attributeValue,
						processorParameter));
			}
			processorParameters.add(processorParameter);
		}

		// The condition is fixed to "true", so the wrapped processor is never skipped by a
		// condition.
		processorParameters.add(BlockDeclaration
				.createConditionParameter(processorDeclaration,
						Boolean.toString(true)));

		// The list holds one entry per non-synthetic parameter plus the trailing condition
		// parameter.
		processorDeclaration.setParameters(processorParameters);

		block.addDeclaration(processorDeclaration);
	}

}
