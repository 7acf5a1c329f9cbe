package org.solmerio.engine.code_clones.index;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;

import org.solmerio.engine.code_clones.detection.IUnitProvider;
import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The options of a clone index that are kept in its store, so that all users of the index chunk and normalize the
 * same way: the chunk length and the normalization per language. Values are read from the store on access.
 */
public class PersistedOptions {

	/** Option key of the chunk length. */
	private static final String CHUNK_LENGTH_KEY = "chunk-length";

	/** Prefix of the option keys of the normalizations. */
	private static final String NORMALIZATION_KEY_PREFIX = "normalization-";

	/** The store. */
	private final ICloneIndexStore store;

	/** Constructor. */
	public PersistedOptions(ICloneIndexStore store) {
		this.store = store;
	}

	/** Returns the chunk length (number of units per chunk); 0 or less if not set. */
	public int getChunkLength() throws StorageException {
		// The value is read from the store on every call and never cached.
		return readChunkLength(store);
	}

	/** Returns the normalization for the language or null if none is set. */
	@SuppressWarnings("unchecked")
	public <ElementT, UnitT> IUnitProvider<ElementT, UnitT> getNormalization(ELanguage language)
			throws StorageException {
		// Because of erasure this cast is unchecked. A provider of the wrong type fails only when
		// its units are used. The key is the prefix followed by the enum constant name.
		return (IUnitProvider<ElementT, UnitT>) store.getOption(NORMALIZATION_KEY_PREFIX + language.name());
	}

	/** Reads the chunk length from the store; 0 if not set. */
	public static int readChunkLength(ICloneIndexStore store) throws StorageException {
		Serializable value = store.getOption(CHUNK_LENGTH_KEY);
		// An unset length gives 0, which CloneIndex rejects when inserting.
		if (value == null) {
			return 0;
		}
		// This throws ClassCastException if the stored value is not an Integer.
		return (Integer) value;
	}

	/** Stores the chunk length. */
	public static void setChunkLength(ICloneIndexStore store, int chunkLength) throws StorageException {
		// The int is autoboxed to Integer, which matches the cast in readChunkLength.
		store.setOption(CHUNK_LENGTH_KEY, chunkLength);
	}

	/** Stores the normalization for the language. */
	public static void setNormalization(ICloneIndexStore store, ELanguage language,
			IUnitProvider<?, ?> normalization) throws StorageException {
		// By the store contract, a null normalization removes the option.
		store.setOption(NORMALIZATION_KEY_PREFIX + language.name(), normalization);
	}
}
