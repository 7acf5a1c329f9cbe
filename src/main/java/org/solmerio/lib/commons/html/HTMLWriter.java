package org.solmerio.lib.commons.html;

import java.io.PrintWriter;

/**
 * Writes XHTML to a print writer. Text and attribute values are escaped; elements are written on separate lines.
 * Attributes are given as alternating {@link EHTMLAttribute}s and values (any object, written via toString).
 */
public class HTMLWriter {

	/** The writer to write to. */
	private final PrintWriter writer;

	/**
	 * Constructor. The CSS manager (may be null) is accepted for callers that manage style sheets; this writer itself
	 * emits no style declarations, so it is not used here.
	 */
	public HTMLWriter(PrintWriter writer, Object cssManager) {
		this.writer = writer;
	}

	/** Writes the XML declaration and the XHTML document type. */
	public void addStdHeader() {
		writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writer.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" "
				+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
	}

	/** Writes the start tag of the element. */
	public void openElement(EHTMLElement element, Object... attributes) {
		writer.print(startTag(element, attributes, false));
		writer.println();
	}

	/** Writes the end tag of the element. */
	public void closeElement(EHTMLElement element) {
		writer.println("</" + element.getName() + ">");
	}

	/** Writes an empty element. */
	public void addClosedElement(EHTMLElement element, Object... attributes) {
		writer.println(startTag(element, attributes, true));
	}

	/** Writes an element containing the (escaped) text. */
	public void addClosedTextElement(EHTMLElement element, String text, Object... attributes) {
		writer.println(startTag(element, attributes, false) + escape(text) + "</" + element.getName() + ">");
	}

	/** Writes the string without escaping. */
	public void addRawString(String html) {
		writer.print(html);
	}

	/** Writes a line break into the output. */
	public void addRawNewLine() {
		writer.println();
	}

	/** Writes a script element loading the script from the given URL. */
	public void addExternalJavaScript(String url) {
		// An explicit end tag is written because HTML parsers do not treat "<script ... />" as
		// closed.
		writer.println(startTag(EHTMLElement.SCRIPT, new Object[] { EHTMLAttribute.TYPE, "text/javascript",
				EHTMLAttribute.SRC, url }, false) + "</" + EHTMLElement.SCRIPT.getName() + ">");
	}

	/** Writes a script element with the given code, which is wrapped in a CDATA section. */
	public void insertJavaScript(String script) {
		writer.println(startTag(EHTMLElement.SCRIPT, new Object[] { EHTMLAttribute.TYPE, "text/javascript" }, false));
		// The "//" turns the CDATA markers into JavaScript comments for parsers that run the
		// script as plain HTML.
		writer.println("//<![CDATA[");
		// A literal "]]>" would end the section early, so it is split across two CDATA sections.
		writer.println(script.replace("]]>", "]]]]><![CDATA[>"));
		writer.println("//]]>");
		closeElement(EHTMLElement.SCRIPT);
	}

	/** Flushes and closes the underlying writer. */
	public void close() {
		writer.flush();
		// Closing the PrintWriter also closes what it wraps, and this writer is unusable
		// afterwards.
		writer.close();
	}

	/** Returns the start tag (or empty-element tag) with the attributes. */
	private static String startTag(EHTMLElement element, Object[] attributes, boolean empty) {
		// An odd count means a value is missing, and the check fails before anything is written.
		if (attributes.length % 2 != 0) {
			throw new IllegalArgumentException("Attributes must be given as attribute/value pairs");
		}
		StringBuilder tag = new StringBuilder("<").append(element.getName());
		for (int i = 0; i < attributes.length; i += 2) {
			// A non-attribute at an even index throws ClassCastException. A null value is written
			// as "null".
			tag.append(' ').append(((EHTMLAttribute) attributes[i]).getName()).append("=\"")
					.append(escape(String.valueOf(attributes[i + 1]))).append('"');
		}
		// " />" is the XHTML empty-element form, e.g. <link ... />.
		return tag.append(empty ? " />" : ">").toString();
	}

	/** Escapes the characters with a special meaning in XML. */
	private static String escape(String text) {
		// "&" must be replaced first. Otherwise the entities added afterwards would be escaped
		// again: "<" would become "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
