package org.solmerio.lib.commons.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Utility methods for parsing and navigating XML. Parsing never loads external DTDs or entities. */
public class XMLUtils {

	/** Feature that disables loading external DTDs. */
	private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

	/** Parses the input with the SAX handler; the parser is namespace aware, so handlers get local and qualified names. */
	public static void parseSAX(InputSource input, DefaultHandler handler) throws SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			// This Xerces feature name is not part of JAXP. A parser that lacks it throws a
			// SAXException or ParserConfigurationException here, and the latter is wrapped below.
			factory.setFeature(LOAD_EXTERNAL_DTD, false);
			factory.newSAXParser().parse(input, handler);
		} catch (ParserConfigurationException e) {
			throw new SAXException("Could not create SAX parser", e);
		}
	}

	/** Parses the XML text with the SAX handler. */
	public static void parseSAX(String xml, DefaultHandler handler) throws SAXException, IOException {
		parseSAX(toInputSource(xml), handler);
	}

	/** Returns an input source reading the given XML text. */
	public static InputSource toInputSource(String xml) {
		return new InputSource(new StringReader(xml));
	}

	/** Parses the XML file into a DOM document. */
	public static Document parse(File file) throws SAXException, IOException {
		// The file URI is the system ID, so the parser opens the file itself and relative
		// references resolve against it.
		return parse(new InputSource(file.toURI().toString()));
	}

	/** Parses the input into a DOM document. */
	static Document parse(InputSource input) throws SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature(LOAD_EXTERNAL_DTD, false);
			// An empty protocol list forbids every protocol for external DTDs.
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(input);
		} catch (ParserConfigurationException e) {
			throw new SAXException("Could not create DOM parser", e);
		}
	}

	/** Returns the element nodes of the list. */
	public static List<Element> elementNodes(NodeList nodes) {
		List<Element> result = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	/** Returns the first direct child element with the given name or null if there is none. */
	public static Element getNamedChild(Element element, String name) {
		List<Element> children = getNamedChildren(element, name);
		if (children.isEmpty()) {
			return null;
		}
		return children.get(0);
	}

	/** Returns the direct child elements with the given name. */
	public static List<Element> getNamedChildren(Element element, String name) {
		List<Element> result = new ArrayList<>();
		for (Element child : elementNodes(element.getChildNodes())) {
			// The factory is not namespace aware, so the node name is the name as written
			// including any prefix: "x:Foo" does not match "Foo".
			if (name.equals(child.getNodeName())) {
				result.add(child);
			}
		}
		return result;
	}

	/**
	 * Replaces all characters that XML 1.0 forbids (most control characters, unpaired surrogates, U+FFFE and U+FFFF)
	 * by the replacement character U+FFFD.
	 */
	public static String fixIllegalXmlChars(String xml) {
		// Each input char yields at most one output char, so the input length is an exact upper
		// bound.
		StringBuilder result = new StringBuilder(xml.length());
		for (int i = 0; i < xml.length(); i++) {
			char c = xml.charAt(i);
			// A valid surrogate pair is copied as two chars, and i is advanced past the low
			// surrogate.
			if (Character.isHighSurrogate(c) && i + 1 < xml.length() && Character.isLowSurrogate(xml.charAt(i + 1))) {
				result.append(c).append(xml.charAt(++i));
			} else if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)) {
				result.append(c);
			} else {
				result.append('\uFFFD');
			}
		}
		return result.toString();
	}
}
