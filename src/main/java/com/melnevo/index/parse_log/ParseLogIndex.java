package com.melnevo.index.parse_log;

import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index of the scanner and parser problems of a project. */
@AIndex(name = ParseLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class ParseLogIndex extends SerializationBasedValueIndexBase<DetailedParseLogEntry> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "parse-log";

	/** Constructor. */
	public ParseLogIndex(IStore store) {
		super(store);
	}

	/** Stores the entry, replacing an entry for the same path, line and message. */
	public void persistLogEntry(DetailedParseLogEntry entry) throws StorageException {
		// The key has no commit, so persisting the same problem again keeps only the most recently
		// stored entry.
		setValue(entry.getKey(), entry);
	}

	/** Returns all entries (a new modifiable list). */
	public List<DetailedParseLogEntry> getAllParseLogEntries() throws StorageException {
		// The result is not sorted here. Sorting by the natural order gives newest commit first,
		// then path and line.
		return getAllEntries().extractSecondList();
	}

	/** Returns whether the index contains any entry. */
	public boolean hasEntries() throws StorageException {
		// All keys are loaded just to test for emptiness.
		return !getAllKeys().isEmpty();
	}
}
