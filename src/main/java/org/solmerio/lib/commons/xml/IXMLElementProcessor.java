package org.solmerio.lib.commons.xml;

/**
 * Processes elements found by {@link XMLReader#processDecendantElements(IXMLElementProcessor)}.
 *
 * @param <E>
 *            the enumeration of element names
 * @param <X>
 *            the exception the processing may throw
 */
public interface IXMLElementProcessor<E extends Enum<E>, X extends Exception> {

	/** Returns the element to process. */
	E getTargetElement();

	/** Processes the current element, which the reader's accessors refer to during this call. */
	void process() throws X;
}
