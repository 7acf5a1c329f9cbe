package org.solmerio.lib.commons.xml;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base class for reading an XML document whose element names are given by an enumeration. The document is parsed
 * completely by {@link #parseFile()}; accessors then refer to the current element, which is the root element or the
 * element being processed by {@link #processDecendantElements(IXMLElementProcessor)}.
 *
 * @param <E>
 *            the enumeration of element names
 * @param <A>
 *            the enumeration of attribute names
 * @param <X>
 *            the exception thrown while processing
 */
public abstract class XMLReader<E extends Enum<E>, A extends Enum<A>, X extends Exception> {

	/** The XML text. */
	private final String xml;

	/** Resolves element names. */
	private final XMLResolver<E> resolver;

	/** The current element (null before parsing). */
	private Element currentElement;

	/** Constructor. */
	protected XMLReader(String xml, XMLResolver<E> resolver) {
		this.xml = xml;
		this.resolver = resolver;
	}

	/** Parses the XML text and makes the root element the current element. */
	protected void parseFile() throws SAXException, IOException {
		// Calling this again parses anew and resets the current element to the root.
		currentElement = XMLUtils.parse(XMLUtils.toInputSource(xml)).getDocumentElement();
	}

	/**
	 * Calls the processor for each descendant of the current element that is a processor's target element, in
	 * document order. During each call, that element is the current element.
	 */
	protected void processDecendantElements(IXMLElementProcessor<E, X> processor) throws X {
		// The caller's current element is kept so that nested calls from within process() return
		// to it afterwards.
		Element parent = currentElement;
		// getElementsByTagName matches all descendants at any depth, not only children. The
		// matches are copied into a list first, so DOM changes made while processing do not alter
		// the iteration.
		List<Element> elements = XMLUtils
				.elementNodes(parent.getElementsByTagName(resolver.resolveName(processor.getTargetElement())));
		try {
			for (Element element : elements) {
				currentElement = element;
				processor.process();
			}
		} finally {
			// Restored even when the processor throws, so a caught exception leaves the reader on
			// the parent.
			currentElement = parent;
		}
	}

	/** Returns the text content of the first child element of the current element or null if there is none. */
	protected String getChildText(E childElement) {
		// Only direct children are searched, and only the first match is used.
		Element child = XMLUtils.getNamedChild(currentElement, resolver.resolveName(childElement));
		if (child == null) {
			return null;
		}
		return child.getTextContent();
	}
}
