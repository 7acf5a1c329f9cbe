package org.solmerio.engine.index.resource;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.core.KeyDelta;

/**
 * Base class of processors that read the content index ({@link TokenElementIndex}) and work on its delta.
 */
public abstract class ContentIndexInputProcessorBase extends SolmeRioProcessorBase {

	/** The content index. */
	protected TokenElementIndex contentIndex;

	/** The delta of the content index. */
	protected KeyDelta contentDelta;

	/** Sets the content index and its delta. */
	@ASolmeRioParameter(name = TokenElementIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "The index providing the content information of this scope.")
	public void setContentIndex(@ASolmeRioAttribute(name = "r-index", description = "The index.") TokenElementIndex contentIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta contentDelta) {
		// The parameter occurs exactly once, so both fields come from the same index entry.
		this.contentIndex = contentIndex;
		this.contentDelta = contentDelta;
	}
}
