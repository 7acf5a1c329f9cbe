package org.solmerio.engine.index.repository.history.match;

import org.solmerio.engine.commons.SolmeRioProcessorBase;

/**
 * Base class of element history matchers used as processors: processing returns the matcher itself, so it can be
 * handed to the element history updater.
 */
public abstract class ElementHistoryMatcherBase extends SolmeRioProcessorBase implements IElementHistoryMatcher {

	/** {@inheritDoc} */
	@Override
	public IElementHistoryMatcher process() {
		// Returning the matcher itself lets it be handed on wherever the updater expects a
		// matcher.
		return this;
	}
}
