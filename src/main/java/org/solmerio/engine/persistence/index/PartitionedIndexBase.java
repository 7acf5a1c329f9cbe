package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Base class of indexes whose keys are a partition name and a uniform path, joined by {@link #KEY_SEPARATOR}.
 */
public abstract class PartitionedIndexBase extends IndexBase {

	/** Separates partition and path in keys. */
	public static final String KEY_SEPARATOR = "#!#";

	/** Pattern matching {@link #KEY_SEPARATOR}. */
	public static final Pattern KEY_SEPARATOR_PATTERN = Pattern.compile(Pattern.quote(KEY_SEPARATOR));

	/** Constructor. */
	protected PartitionedIndexBase(IStore store) {
		super(store);
	}

	/** Returns the key of the path in the partition. */
	protected static String makeKey(String partition, String uniformPath) {
		// E.g. partition "p1" and path "src/A.java" give "p1#!#src/A.java". The partition must not
		// contain the separator; the path may.
		return partition + KEY_SEPARATOR + uniformPath;
	}

	/** Returns the keys of the paths in the partition. */
	protected static List<String> makeKeys(String partition, List<String> uniformPaths) {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			keys.add(makeKey(partition, uniformPath));
		}
		return keys;
	}

	/** Splits keys into a map from partition to the paths. */
	public static ListMap<String, String> splitKeys(Collection<String> keys) {
		ListMap<String, String> result = new ListMap<>();
		for (String key : keys) {
			// The limit of 2 splits at the first separator only, so separators in the path
			// survive; a key without separator fails on parts[1].
			String[] parts = KEY_SEPARATOR_PATTERN.split(key, 2);
			result.add(parts[0], parts[1]);
		}
		return result;
	}
}
