package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Reads the package path changes (old path to new path) from the changed_packages.xml table of an ABAP export. */
public class ChangedPackagePathsReader
		extends AbapExportXmlTableReaderBase<ChangedPackagePathsReader.EChangedPackageFields> {

	/** XML elements of the table. */
	/* package */ enum EChangedPackageFields {
		/** A record. */
		item,
		/** The old package path. */
		OLD_PATH,
		/** The new package path (empty if unknown). */
		NEW_PATH
	}

	/** The old and new paths. */
	private final List<Pair<String, String>> fromToPaths = new ArrayList<>();

	/** Constructor; reads all records. */
	public ChangedPackagePathsReader(String changedPackagePathsXml) throws GitBridgeException {
		super(changedPackagePathsXml, EChangedPackageFields.class);
		// The records are read here, not in the base constructor, because the list field is only
		// initialized after super returns. Reading during super would meet a null list.
		readRecords();
	}

	/** {@inheritDoc} */
	@Override
	protected EChangedPackageFields getRecordElement() {
		return EChangedPackageFields.item;
	}

	/** {@inheritDoc} */
	@Override
	protected void processRecord() {
		// A missing element becomes an empty string, so neither side of a pair is ever null. An
		// empty new path means the target is unknown.
		fromToPaths.add(new Pair<>(StringUtils.emptyIfNull(getChildText(EChangedPackageFields.OLD_PATH)),
				StringUtils.emptyIfNull(getChildText(EChangedPackageFields.NEW_PATH))));
	}

	/** Returns the pairs of old and new package path. */
	public List<Pair<String, String>> getFromToPathsList() {
		// Returns the live list, not a copy, so callers share the reader's state.
		return fromToPaths;
	}

	/** Returns whether the table contains changes. */
	public boolean hasChanges() {
		return !fromToPaths.isEmpty();
	}
}
