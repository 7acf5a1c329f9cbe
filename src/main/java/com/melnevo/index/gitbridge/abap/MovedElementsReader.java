package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/** Reads the elements moved to other packages from the moved.xml table of an ABAP export. */
public class MovedElementsReader extends AbapExportXmlTableReaderBase<MovedElementsReader.EMovedElementFields> {

	/** XML elements of the table. */
	/* package */ enum EMovedElementFields {
		/** A record. */
		item,
		/** The object name. */
		OBJNAME,
		/** The object type. */
		OBJTYPE,
		/** The new package path. */
		NEW_PATH
	}

	/** The moves. */
	private final List<ElementMove> moves = new ArrayList<>();

	/** Constructor; reads all records. */
	public MovedElementsReader(String movedElementsXml) throws GitBridgeException {
		super(movedElementsXml, EMovedElementFields.class);
		// This is read here, not in the base constructor, because the moves list is initialized
		// only after super returns.
		readRecords();
	}

	/** {@inheritDoc} */
	@Override
	protected EMovedElementFields getRecordElement() {
		return EMovedElementFields.item;
	}

	/** {@inheritDoc} */
	@Override
	protected void processRecord() {
		// A missing new path becomes empty. ElementMove then places the element at the work tree
		// root.
		moves.add(new ElementMove(readElementName(EMovedElementFields.OBJNAME, EMovedElementFields.OBJTYPE),
				StringUtils.emptyIfNull(getChildText(EMovedElementFields.NEW_PATH))));
	}

	/** Returns the moves. */
	public List<ElementMove> getMoves() {
		return moves;
	}

	/** Returns whether the table contains moves. */
	public boolean hasMoves() {
		return !moves.isEmpty();
	}
}
