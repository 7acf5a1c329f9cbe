package org.solmerio.engine.core.core;

/**
 * A processor: configured through its annotated parameters, then initialized and run once.
 */
public interface ISolmeRioProcessor {

	/** Initializes the processor with its environment; called after the parameters are set. */
	void init(ISolmeRioProcessorInfo processorInfo) throws SolmeRioException;

	/** Does the work and returns the result. */
	Object process() throws SolmeRioException;
}
