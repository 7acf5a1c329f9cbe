package org.solmerio.engine.core.core;

/**
 * A processor: initialized, configured through its annotated parameters, then run once.
 */
public interface ISolmeRioProcessor {

	/**
	 * Initializes the processor with its environment; called before the parameters are set (their setters may log),
	 * so it must not read them.
	 */
	void init(ISolmeRioProcessorInfo processorInfo) throws SolmeRioException;

	/** Does the work and returns the result. */
	Object process() throws SolmeRioException;
}
