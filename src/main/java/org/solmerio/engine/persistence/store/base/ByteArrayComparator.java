package org.solmerio.engine.persistence.store.base;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Compares byte arrays lexicographically, treating bytes as unsigned. This is the key order of all stores.
 */
public class ByteArrayComparator implements Comparator<byte[]> {

	/** Shared instance. */
	public static final ByteArrayComparator INSTANCE = new ByteArrayComparator();

	/** {@inheritDoc} */
	@Override
	public int compare(byte[] a, byte[] b) {
		// Unsigned, so 0xFF sorts after 0x01; an array sorts before every longer array it
		// prefixes.
		return Arrays.compareUnsigned(a, b);
	}
}
