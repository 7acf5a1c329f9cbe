package org.solmerio.engine.commons;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.logging.ISolmeRioLogger;

/** Base class for processors; keeps the processor info given at initialization. */
public abstract class SolmeRioProcessorBase implements ISolmeRioProcessor {

	/** The processor info (set by {@link #init(ISolmeRioProcessorInfo)}). */
	private ISolmeRioProcessorInfo processorInfo;

	/** Stores the processor info. Subclasses overriding this must call super. */
	@Override
	public void init(ISolmeRioProcessorInfo processorInfo) {
		this.processorInfo = processorInfo;
	}

	/** Returns the processor info. */
	protected ISolmeRioProcessorInfo getProcessorInfo() {
		return processorInfo;
	}

	/** Returns the logger of this processor. */
	protected ISolmeRioLogger getLogger() {
		return processorInfo.getLogger();
	}
}
