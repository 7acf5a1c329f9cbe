package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.abap.UniqueAbapElementName;

/** Reads the elements deleted in the SAP system from the deleted.xml table of an ABAP export. */
public class DeletedElementsReader extends AbapExportXmlTableReaderBase<DeletedElementsReader.EDeletedElementFields> {

	/** XML elements of the table. */
	/* package */ enum EDeletedElementFields {
		/** A record. */
		item,
		/** The object name. */
		OBJNAME,
		/** The object type. */
		OBJTYPE
	}

	/** The deleted elements. */
	private final List<UniqueAbapElementName> deletedObjects = new ArrayList<>();

	/** Constructor; reads all records. */
	public DeletedElementsReader(String deletedElementsXml) throws GitBridgeException {
		super(deletedElementsXml, EDeletedElementFields.class);
		// This is read here and not in the base constructor, since the list field is initialized
		// only after super returns.
		readRecords();
	}

	/** {@inheritDoc} */
	@Override
	protected EDeletedElementFields getRecordElement() {
		return EDeletedElementFields.item;
	}

	/** {@inheritDoc} */
	@Override
	protected void processRecord() {
		// Deleted elements keep the order of the records in the XML.
		deletedObjects.add(readElementName(EDeletedElementFields.OBJNAME, EDeletedElementFields.OBJTYPE));
	}

	/** Returns the deleted elements. */
	public List<UniqueAbapElementName> getDeletedObjects() {
		return deletedObjects;
	}
}
