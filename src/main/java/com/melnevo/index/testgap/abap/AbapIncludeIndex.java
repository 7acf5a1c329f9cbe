package com.melnevo.index.testgap.abap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Stores the include relations between ABAP source files in both directions: for each file the files it includes
 * (outbound) and the files including it (inbound).
 */
@AIndex(name = AbapIncludeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class AbapIncludeIndex extends IndexBase implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "abap-includes";

	/** Key prefix of the outbound relations. */
	private static final String OUTBOUND_PREFIX = "out#";

	/** Key prefix of the inbound relations. */
	private static final String INBOUND_PREFIX = "in#";

	/** Constructor. */
	public AbapIncludeIndex(IStore store) {
		super(store);
	}

	/** Replaces the files included by the given file. */
	public void storeIncludes(String uniformPath, Set<String> includedPaths) throws StorageException {
		// Old relations go first so that files no longer included lose this file from their
		// inbound sets. With an empty input, nothing is left stored for the file.
		removeIncludes(uniformPath);
		if (includedPaths.isEmpty()) {
			return;
		}
		// Stored as a HashSet because getSet casts the deserialized value back to that type.
		putSet(OUTBOUND_PREFIX + uniformPath, new HashSet<>(includedPaths));
		for (String includedPath : includedPaths) {
			// Read-modify-write of each target's inbound set; a target with no entry starts from
			// an empty set.
			HashSet<String> includers = getSet(INBOUND_PREFIX + includedPath);
			includers.add(uniformPath);
			putSet(INBOUND_PREFIX + includedPath, includers);
		}
	}

	/** Removes the include relations of the given (including) file. */
	public void removeIncludes(String uniformPath) throws StorageException {
		HashSet<String> includedPaths = getSet(OUTBOUND_PREFIX + uniformPath);
		for (String includedPath : includedPaths) {
			HashSet<String> includers = getSet(INBOUND_PREFIX + includedPath);
			includers.remove(uniformPath);
			putSet(INBOUND_PREFIX + includedPath, includers);
		}
		// The outbound key is removed last because the loop above needs its contents.
		store.removeWithString(OUTBOUND_PREFIX + uniformPath);
	}

	/** Returns all files included by the given file, directly or transitively (without the file itself). */
	public Set<String> getOutboundTransitive(String uniformPath) throws StorageException {
		return collectTransitive(OUTBOUND_PREFIX, uniformPath);
	}

	/** Returns all files including the given file, directly or transitively (without the file itself). */
	public Set<String> getInboundTransitive(String uniformPath) throws StorageException {
		return collectTransitive(INBOUND_PREFIX, uniformPath);
	}

	/** Collects all files reachable from the given one via the relation with the given prefix. */
	private Set<String> collectTransitive(String prefix, String uniformPath) throws StorageException {
		Set<String> result = new LinkedHashSet<>();
		Deque<String> toVisit = new ArrayDeque<>();
		toVisit.add(uniformPath);
		while (!toVisit.isEmpty()) {
			for (String next : getSet(prefix + toVisit.poll())) {
				// Skipping the start path and using result.add as the visited check ends cycles.
				// With A including B and B including A, getOutboundTransitive of A returns only B.
				if (!next.equals(uniformPath) && result.add(next)) {
					toVisit.add(next);
				}
			}
		}
		return result;
	}

	/** Reads the set stored under the key (empty if none). */
	@SuppressWarnings("unchecked")
	private HashSet<String> getSet(String key) throws StorageException {
		HashSet<String> set = (HashSet<String>) StorageUtils.deserialize(store.getWithString(key));
		// A null value is treated as no stored relation.
		if (set == null) {
			return new HashSet<>();
		}
		return set;
	}

	/** Stores the set under the key, removing the key for an empty set. */
	private void putSet(String key, HashSet<String> set) throws StorageException {
		// An empty set removes the key, so an absent key and an empty set read back the same.
		if (set.isEmpty()) {
			store.removeWithString(key);
		} else {
			store.putWithString(key, StorageUtils.serialize(set));
		}
	}
}
