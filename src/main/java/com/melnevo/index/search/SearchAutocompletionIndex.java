/*
 * Stores code-search autocompletion lookups as byte values by supplying the two conversions of
 * ValueIndexBase. A Lookup is turned into bytes with its own store method, and bytes are turned
 * back into a Lookup by loading them into a new JaspellLookup.
 */
package com.melnevo.index.search;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.lucene.search.suggest.Lookup;
import org.apache.lucene.search.suggest.jaspell.JaspellLookup;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores the autocompletion lookups (search terms, files, commit messages) of the code search. */
@AIndex(name = SearchAutocompletionIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK })
public class SearchAutocompletionIndex extends ValueIndexBase<Lookup> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "search-autocompletion";

	/** Constructor. */
	public SearchAutocompletionIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected Lookup byteArrayToValue(byte[] valueBytes) throws StorageException {
		// Every stored value is read back as a JaspellLookup, whatever Lookup type wrote it, so
		// the bytes must be in a form JaspellLookup.load can read.
		JaspellLookup lookup = new JaspellLookup();
		try {
			lookup.load(new ByteArrayInputStream(valueBytes));
		} catch (IOException e) {
			// The IOException is wrapped with its cause kept, so callers handle only
			// StorageException.
			throw new StorageException("Could not load lookup: " + e.getMessage(), e);
		}
		return lookup;
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(Lookup value) throws StorageException {
		// The stream is in memory and needs no closing; after store returns, toByteArray holds
		// every byte written.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			value.store(stream);
		} catch (IOException e) {
			// Same wrapping as in loading, so a failed store also surfaces as a StorageException.
			throw new StorageException("Could not store lookup: " + e.getMessage(), e);
		}
		return stream.toByteArray();
	}
}
