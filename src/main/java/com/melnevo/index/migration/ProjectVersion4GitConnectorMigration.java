package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Project configuration version 4: prepares the connectors of type "Git" and "Git Remote" (merged
 * into "Git" afterwards) for the common Git connector by renaming their former "Branch" option to
 * "Branch Name". Where a "Branch Name" exists already, it wins and the old option is dropped.
 */
public class ProjectVersion4GitConnectorMigration implements IXmlMigration {

	/** Selects the name elements of the old branch options of Git connectors. */
	private static final String OLD_OPTION_NAMES = "//*[normalize-space(type)='Git' or normalize-space(type)='Git Remote']"
			+ "/options/entry/string[1][.='Branch']";

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) throws MigrationException {
		try {
			NodeList names = (NodeList) XPathFactory.newInstance().newXPath().evaluate(OLD_OPTION_NAMES, document,
					XPathConstants.NODESET);
			for (int i = 0; i < names.getLength(); i++) {
				// string[1] holds the option name, its entry holds the option, and the entry's
				// parent holds all options of the connector.
				Node entry = names.item(i).getParentNode();
				Node options = entry.getParentNode();
				// The renames take effect right away. If a connector has two "Branch" entries, the
				// first becomes "Branch Name" and the second is then dropped.
				boolean hasNewOption = (Boolean) XPathFactory.newInstance().newXPath()
						.evaluate("entry/string[1][.='Branch Name']", options, XPathConstants.BOOLEAN);
				if (hasNewOption) {
					// Only the old entry is removed. The value of the existing "Branch Name" is
					// left unchanged.
					options.removeChild(entry);
				} else {
					names.item(i).setTextContent("Branch Name");
				}
			}
		} catch (XPathExpressionException e) {
			throw new MigrationException("Could not migrate Git connectors", e);
		}
	}
}
