package com.melnevo.core.migration;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Parses XML, applies {@link IXmlMigration}s in the given order and writes the XML again. */
public class XMLMigrator {

	/** The migrations to apply. */
	private final IXmlMigration[] migrations;

	/** Constructor. */
	public XMLMigrator(IXmlMigration... migrations) {
		this.migrations = migrations;
	}

	/** Applies the migrations to the XML and returns the result (without XML declaration). */
	public String migrate(String xml) throws MigrationException {
		Document document = parse(xml);
		// Order matters: each migration sees the document exactly as the previous ones left it.
		for (IXmlMigration migration : migrations) {
			migration.migrate(document);
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Without the declaration, the output starts directly with the root element.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new MigrationException("Could not write migrated XML: " + e.getMessage(), e);
		}
	}

	/** Parses the XML into a DOM document. */
	private static Document parse(String xml) throws MigrationException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any input containing a DOCTYPE fails to parse and surfaces as a MigrationException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new MigrationException("Could not parse XML: " + e.getMessage(), e);
		}
	}
}
