package org.solmerio.lib.commons.string;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares strings such that runs of digits are compared by their numeric
 * value, e.g. "release-2" comes before "release-10".
 */
public class NumbersAwareStringComparator implements Comparator<String> {

	/** Shared instance. */
	public static final NumbersAwareStringComparator INSTANCE = new NumbersAwareStringComparator();

	/** Splits a string into runs of digits and runs of other characters. */
	private static final Pattern CHUNK_PATTERN = Pattern.compile("\\d+|\\D+");

	/** {@inheritDoc} */
	@Override
	public int compare(String a, String b) {
		Matcher matcherA = CHUNK_PATTERN.matcher(a);
		Matcher matcherB = CHUNK_PATTERN.matcher(b);
		// Stops at the end of the shorter chunk list. Because of short-circuit evaluation,
		// matcherB is not advanced once a is exhausted.
		while (matcherA.find() && matcherB.find()) {
			String chunkA = matcherA.group();
			String chunkB = matcherB.group();
			int result;
			// Checking the first character suffices, since each chunk is all digits or all
			// non-digits.
			if (Character.isDigit(chunkA.charAt(0)) && Character.isDigit(chunkB.charAt(0))) {
				// BigInteger handles digit runs of any length without overflow. "007" and "7"
				// compare equal here, so the final comparison decides between them.
				result = new BigInteger(chunkA).compareTo(new BigInteger(chunkB));
			} else {
				result = chunkA.compareTo(chunkB);
			}
			if (result != 0) {
				return result;
			}
		}
		// all common chunks are equal: fall back to plain comparison
		return a.compareTo(b);
	}
}
