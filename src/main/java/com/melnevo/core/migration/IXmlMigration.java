package com.melnevo.core.migration;

import org.w3c.dom.Document;

/** A migration working on a parsed XML document, applied by an {@link XMLMigrator}. */
public interface IXmlMigration {

	/** Changes the document in place. */
	void migrate(Document document) throws MigrationException;
}
