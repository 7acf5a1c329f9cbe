package org.solmerio.engine.core.driver.instance;

import org.solmerio.engine.core.driver.specification.BlockSpecificationOutput;
import org.solmerio.lib.commons.clone.DeepCloneException;
import org.solmerio.lib.commons.clone.IDeepCloneable;

/**
 * An output of a block instance. Consumers register with {@link #addConsumer()}; while other consumers remain, a
 * consumer gets a deep clone of a cloneable value, so that consumers cannot change each other's value.
 */
public class InstanceOutput {

	/** The output's specification. */
	private final BlockSpecificationOutput declaration;

	/** The block instance. */
	private final BlockInstance instance;

	/** The number of consumers that did not consume the value yet. */
	private int remainingConsumers = 0;

	/** Constructor. */
	InstanceOutput(BlockSpecificationOutput declaration, BlockInstance instance) {
		this.declaration = declaration;
		this.instance = instance;
	}

	/** Returns the output's specification. */
	public BlockSpecificationOutput getDeclaration() {
		return declaration;
	}

	/** Registers a consumer of the value. */
	public synchronized void addConsumer() {
		// Consumers must register before consuming, because the count decides who gets the
		// original value.
		remainingConsumers++;
	}

	/** Returns whether the block produced a value for this output. */
	public boolean hasValue() {
		// A null result counts as no value.
		return instance.getResult(declaration.getProcessorDeclarationName()) != null;
	}

	/** Returns the value for one consumer. */
	public synchronized Object consumeValue() throws DeepCloneException {
		Object value = instance.getResult(declaration.getProcessorDeclarationName());
		// The last registered consumer gets the original and earlier ones get clones, e.g. with 3
		// consumers the first two get clones. Consuming more often than registered drives the
		// count negative and hands out the original.
		remainingConsumers--;
		// Values that are not IDeepCloneable are shared by all consumers.
		if (remainingConsumers > 0 && value instanceof IDeepCloneable) {
			return ((IDeepCloneable) value).deepClone();
		}
		return value;
	}
}
