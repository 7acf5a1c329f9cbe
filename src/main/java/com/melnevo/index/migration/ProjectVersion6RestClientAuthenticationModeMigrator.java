package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Project configuration version 6: connectors of one type (e.g. Gerrit, Crucible) get a valid
 * "Authentication Mode" option. A missing option is added as BASIC, unknown modes (such as a former
 * fallback mode) become BASIC, and known ones are written with their canonical name. A connector is
 * an element with a {@code <type>} and an {@code <options>} child holding
 * {@code <entry><string>name</string><string>value</string></entry>} elements.
 */
public class ProjectVersion6RestClientAuthenticationModeMigrator implements IXmlMigration {

	/** Name of the option. */
	private static final String OPTION = "Authentication Mode";

	/** The type of the connectors to migrate. */
	private final String connectorType;

	/** Constructor. */
	public ProjectVersion6RestClientAuthenticationModeMigrator(String connectorType) {
		this.connectorType = connectorType;
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) throws MigrationException {
		try {
			NodeList optionsList = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
					"//*[normalize-space(type)='" + connectorType + "']/options", document, XPathConstants.NODESET);
			for (int i = 0; i < optionsList.getLength(); i++) {
				migrateOptions((Element) optionsList.item(i));
			}
		} catch (XPathExpressionException e) {
			throw new MigrationException("Could not migrate " + connectorType + " connectors", e);
		}
	}

	/** Sets a valid authentication mode in the options of a connector. */
	private static void migrateOptions(Element options) throws XPathExpressionException {
		// Returns null when no entry names the option, and also when such an entry has no second
		// string.
		Node value = (Node) XPathFactory.newInstance().newXPath()
				.evaluate("entry[string[1]='" + OPTION + "']/string[2]", options, XPathConstants.NODE);
		if (value == null) {
			// The new entry follows the layout read above: the name first, then the value.
			Element entry = options.getOwnerDocument().createElement("entry");
			for (String text : new String[] { OPTION, ERestClientAuthenticationMode.BASIC.name() }) {
				Element string = options.getOwnerDocument().createElement("string");
				string.setTextContent(text);
				entry.appendChild(string);
			}
			options.appendChild(entry);
			// A newly added entry already holds a canonical value, so nothing more is needed.
			return;
		}
		// Trimmed and matched ignoring case, so " basic " is accepted. A null result means the
		// mode is not a known value.
		ERestClientAuthenticationMode mode = EnumUtils.valueOfIgnoreCase(ERestClientAuthenticationMode.class,
				value.getTextContent().trim());
		if (mode == null) {
			mode = ERestClientAuthenticationMode.BASIC;
		}
		// Known values are rewritten as well, so every mode ends up in its canonical spelling.
		value.setTextContent(mode.name());
	}
}
