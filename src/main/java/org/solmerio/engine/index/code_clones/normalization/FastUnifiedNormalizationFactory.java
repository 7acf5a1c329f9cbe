/*
 * Creates a fresh FastUnifiedNormalization each time process runs; the caller must call init on it
 * before reading units.
 */
package org.solmerio.engine.index.code_clones.normalization;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioProcessor;

/**
 * Factory for the fast unified normalization.
 */
@ASolmeRioProcessor(description = "Factory for the fast unified normalization.")
public class FastUnifiedNormalizationFactory extends SolmeRioProcessorBase {

	/** {@inheritDoc} */
	@Override
	public FastUnifiedNormalization process() {
		return new FastUnifiedNormalization();
	}

}
