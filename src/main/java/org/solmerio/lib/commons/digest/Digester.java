package org.solmerio.lib.commons.digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Creates message digests (hashes). */
public class Digester {

	/** Hex digits used to render digests. */
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/** Returns a new MD5 message digest. */
	public static MessageDigest getMD5() {
		return getDigest("MD5");
	}

	/** Returns a new SHA-1 message digest. */
	public static MessageDigest getSHA1() {
		return getDigest("SHA-1");
	}

	/** Returns a new digest for the algorithm, which every Java platform must support. */
	private static MessageDigest getDigest(String algorithm) {
		try {
			// Each call returns a fresh instance, because a MessageDigest keeps state and must not
			// be shared between concurrent users.
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			// MD5 and SHA-1 must be present on every Java platform, so callers need not handle the
			// checked exception.
			throw new AssertionError("Java platform lacks the mandatory algorithm " + algorithm, e);
		}
	}

	/** Returns the MD5 digest of the UTF-8 bytes of the string as a lower-case hex string. */
	public static String createMD5Digest(String data) {
		return createMD5Digest(data.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the MD5 digest of the data as a lower-case hex string. */
	public static String createMD5Digest(byte[] data) {
		byte[] digest = getMD5().digest(data);
		char[] result = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			// A byte is signed, so the shift sign-extends negative values; the mask keeps the
			// index in 0..15. For example, 0xAB (-85) gives "a" and then "b".
			result[2 * i] = HEX_DIGITS[(digest[i] >> 4) & 0xF];
			result[2 * i + 1] = HEX_DIGITS[digest[i] & 0xF];
		}
		return new String(result);
	}

	/**
	 * Returns the MD5 digest of the strings as a lower-case hex string. The strings are sorted first, so the result
	 * does not depend on the iteration order.
	 */
	public static String createMD5Digest(Collection<String> data) {
		List<String> sorted = new ArrayList<>(data);
		// Sorting makes the digest independent of the collection's order. Duplicates are kept, so
		// they still change the result.
		Collections.sort(sorted);
		StringBuilder builder = new StringBuilder();
		for (String string : sorted) {
			// The length prefix keeps the joined text unambiguous: {"ab", "c"} gives "2:ab1:c",
			// while {"a", "bc"} gives "1:a2:bc".
			builder.append(string.length()).append(':').append(string);
		}
		return createMD5Digest(builder.toString());
	}
}
