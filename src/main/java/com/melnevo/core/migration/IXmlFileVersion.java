package com.melnevo.core.migration;

/**
 * A version of an XML file format storing payloads of type T. Implemented by enums whose constants
 * are ordered by version.
 */
public interface IXmlFileVersion<T> {

	/** Migrates XML of the previous version to this version. */
	String migrate(String xml) throws MigrationException;
}
