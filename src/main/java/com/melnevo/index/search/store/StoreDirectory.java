package com.melnevo.index.search.store;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.RAMDirectory;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A Lucene directory backed by a store: the files (one key per file name) are
 * loaded into memory on creation and written back by {@link #persist()}.
 */
public class StoreDirectory extends RAMDirectory {

	/** The store holding the files. */
	private final IStore store;

	/** Constructor; loads all files from the store. */
	public StoreDirectory(IStore store) throws StorageException {
		this.store = store;
		// Collected first, so the store scan finishes before any Lucene file is created.
		PairList<String, byte[]> files = new PairList<>();
		// The empty prefix visits every key; keys are UTF-8 file names, the same encoding persist
		// writes.
		store.scan(new byte[0], (key, value) -> files.add(new String(key, StandardCharsets.UTF_8), value));
		try {
			for (int i = 0; i < files.size(); i++) {
				// Closing each output completes the in-memory file before the next one is written.
				try (IndexOutput output = createOutput(files.getFirst(i), IOContext.DEFAULT)) {
					output.writeBytes(files.getSecond(i), files.getSecond(i).length);
				}
			}
		} catch (IOException e) {
			throw new StorageException("Could not load Lucene files: " + e.getMessage(), e);
		}
	}

	/** Returns whether the directory contains any file. */
	public boolean containsFiles() {
		return listAll().length > 0;
	}

	/** Writes all files to the store and removes the files deleted since from it. */
	public void persist() throws StorageException {
		Set<String> fileNames = new HashSet<>();
		PairList<byte[], byte[]> values = new PairList<>();
		try {
			for (String fileName : listAll()) {
				fileNames.add(fileName);
				try (IndexInput input = openInput(fileName, IOContext.DEFAULT)) {
					// Each file is read whole into memory before being handed to the store.
					byte[] content = new byte[(int) input.length()];
					input.readBytes(content, 0, content.length);
					values.add(fileName.getBytes(StandardCharsets.UTF_8), content);
				}
			}
		} catch (IOException e) {
			throw new StorageException("Could not persist Lucene files: " + e.getMessage(), e);
		}
		List<byte[]> deletedKeys = new ArrayList<>();
		// Keys without a file of that name left in the directory are collected for removal.
		store.scanKeys(new byte[0], (key, value) -> {
			if (!fileNames.contains(new String(key, StandardCharsets.UTF_8))) {
				deletedKeys.add(key);
			}
		});
		// Only names absent from the directory are removed, so none of the keys written below is
		// lost.
		store.remove(deletedKeys);
		store.put(values);
	}
}
