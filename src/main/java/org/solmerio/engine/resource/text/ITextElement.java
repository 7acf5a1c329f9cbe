package org.solmerio.engine.resource.text;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IElement;

/**
 * An element with textual content. The text content is filtered, i.e. the
 * deletions of the element's text filter are removed.
 */
public interface ITextElement extends IElement, ITextResource {

	/** Returns the filtered text content. */
	String getTextContent() throws SolmeRioException;

	/** Returns the text content without filtering. */
	String getUnfilteredTextContent() throws SolmeRioException;

	/** Maps an offset of the filtered text to the offset in the unfiltered text. */
	int getUnfilteredOffset(int filteredOffset) throws SolmeRioException;

	/** Returns the (1-based) line of the unfiltered text containing the unfiltered offset. */
	int convertUnfilteredOffsetToLine(int unfilteredOffset) throws SolmeRioException;
}
