package org.solmerio.engine.index.dependencies.hana_view;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler collecting the references of a HANA view: the resource URIs of referenced views (text of
 * <code>resourceUri</code> elements) and the ids of data sources that are database tables.
 */
public class HanaDependencyExtractionHandler extends DefaultHandler {

	/** Element holding the resource URI of a referenced view. */
	private static final String RESOURCE_URI_ELEMENT = "resourceUri";

	/** Element of a data source. */
	private static final String DATA_SOURCE_ELEMENT = "DataSource";

	/** Type of data sources that are database tables. */
	private static final String TABLE_TYPE = "DATA_BASE_TABLE";

	/** The referenced resource URIs. */
	private final Set<String> referencedResourceUris = new HashSet<>();

	/** The referenced table ids. */
	private final Set<String> referencedTableIds = new HashSet<>();

	/** The text of the current resource URI element (null outside such elements). */
	private StringBuilder resourceUri;

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// The prefix is cut from the qualified name, so "x:resourceUri" and "resourceUri" both
		// match. The localName argument can be empty when the parser is not namespace aware.
		String name = localName(qName);
		if (RESOURCE_URI_ELEMENT.equals(name)) {
			// A fresh buffer per element keeps the text of different URIs apart.
			resourceUri = new StringBuilder();
		} else if (DATA_SOURCE_ELEMENT.equals(name) && TABLE_TYPE.equals(attributes.getValue("type"))
				&& attributes.getValue("id") != null) {
			referencedTableIds.add(attributes.getValue("id"));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void characters(char[] characters, int start, int length) {
		if (resourceUri != null) {
			// SAX may deliver an element's text in several chunks, so the text is appended until
			// endElement.
			resourceUri.append(characters, start, length);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {
		// Blank URI text is dropped. Resetting to null stops text outside the element from being
		// collected.
		if (RESOURCE_URI_ELEMENT.equals(localName(qName)) && resourceUri != null) {
			String text = resourceUri.toString().strip();
			if (!text.isEmpty()) {
				referencedResourceUris.add(text);
			}
			resourceUri = null;
		}
	}

	/** Returns the name without namespace prefix. */
	private static String localName(String qName) {
		// Without a colon indexOf gives -1, so substring(0) keeps the whole name.
		return qName.substring(qName.indexOf(':') + 1);
	}

	/** Returns the referenced resource URIs. */
	public Set<String> getReferencedResourceUris() {
		// This is the collected set itself, not a copy.
		return referencedResourceUris;
	}

	/** Returns the referenced table ids. */
	public Set<String> getReferencedTableIds() {
		return referencedTableIds;
	}
}
