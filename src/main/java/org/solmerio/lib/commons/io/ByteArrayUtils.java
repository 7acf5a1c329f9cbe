package org.solmerio.lib.commons.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Utility methods for byte arrays. */
public class ByteArrayUtils {

	/** The magic bytes at the start of every ZIP file ("PK\3\4"). */
	private static final byte[] ZIP_MAGIC_BYTES = { 0x50, 0x4B, 0x03, 0x04 };

	/** Converts an int to 4 bytes in big-endian order. */
	public static byte[] intToByteArray(int value) {
		// Unsigned shifts and the byte cast keep 8 bits per step, most significant first, so
		// 0x01020304 becomes {1, 2, 3, 4}.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/** Converts 4 bytes in big-endian order to an int. */
	public static int byteArrayToInt(byte[] bytes) {
		// The four bytes fill exactly 32 bits, so the cast restores the sign from the first byte:
		// {0xFF, 0xFF, 0xFF, 0xFF} reads as 0xFFFFFFFFL and becomes -1.
		return (int) byteArrayToLong(bytes, 4);
	}

	/** Converts a long to 8 bytes in big-endian order, so unsigned byte order matches numeric order for non-negative values. */
	public static byte[] longToByteArray(long value) {
		byte[] result = new byte[8];
		// Fills from the last index backwards, taking the lowest 8 bits each round.
		for (int i = 7; i >= 0; i--) {
			result[i] = (byte) value;
			value >>>= 8;
		}
		return result;
	}

	/** Converts 8 bytes in big-endian order to a long. */
	public static long byteArrayToLong(byte[] bytes) {
		return byteArrayToLong(bytes, 8);
	}

	/** Reads the given number of big-endian bytes as a number. */
	private static long byteArrayToLong(byte[] bytes, int length) {
		// The length must match exactly; shorter arrays are not padded, and longer ones are not
		// cut.
		if (bytes.length != length) {
			throw new IllegalArgumentException("Expected " + length + " bytes, but got " + bytes.length);
		}
		long result = 0;
		for (byte b : bytes) {
			// The mask stops sign extension; without it a negative byte would set every higher bit
			// of the result.
			result = (result << 8) | (b & 0xFF);
		}
		return result;
	}

	/** Concatenates the given arrays. */
	public static byte[] concat(byte[]... arrays) {
		int length = 0;
		for (byte[] array : arrays) {
			// A null element throws here, before anything is allocated.
			length += array.length;
		}
		byte[] result = new byte[length];
		int position = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, result, position, array.length);
			position += array.length;
		}
		return result;
	}

	/** Compresses the data with the deflate algorithm (zlib format). */
	public static byte[] compress(byte[] data) {
		Deflater deflater = new Deflater(Deflater.BEST_SPEED);
		try {
			deflater.setInput(data);
			deflater.finish();
			// Only a starting capacity; the stream grows as needed.
			ByteArrayOutputStream output = new ByteArrayOutputStream(data.length / 2 + 16);
			byte[] buffer = new byte[8192];
			// This loop ends only because finish() was called; without it finished() never turns
			// true.
			while (!deflater.finished()) {
				output.write(buffer, 0, deflater.deflate(buffer));
			}
			return output.toByteArray();
		} finally {
			deflater.end();
		}
	}

	/** Decompresses data created by {@link #compress(byte[])}. */
	public static byte[] decompress(byte[] data) throws IOException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			ByteArrayOutputStream output = new ByteArrayOutputStream(data.length * 2 + 16);
			byte[] buffer = new byte[8192];
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				// Input used up, or a preset dictionary needed, while inflate makes no progress,
				// means the stream can never finish; without this check the loop would spin
				// forever.
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IOException("Compressed data is truncated or corrupt");
				}
				output.write(buffer, 0, count);
			}
			return output.toByteArray();
		} catch (DataFormatException e) {
			throw new IOException("Invalid compressed data", e);
		} finally {
			// Frees the native zlib memory on every path.
			inflater.end();
		}
	}

	/**
	 * Returns whether the first array is lexicographically smaller than the second. A proper prefix is smaller. If
	 * unsigned is true, bytes are compared as values 0..255, otherwise as -128..127.
	 */
	public static boolean isLess(byte[] first, byte[] second, boolean unsigned) {
		int length = Math.min(first.length, second.length);
		for (int i = 0; i < length; i++) {
			int a = unsigned ? first[i] & 0xFF : first[i];
			int b = unsigned ? second[i] & 0xFF : second[i];
			if (a != b) {
				return a < b;
			}
		}
		// All shared bytes are equal, so only a proper prefix is smaller; equal arrays give false.
		return first.length < second.length;
	}

	/** Returns whether the array starts with the prefix. */
	public static boolean isPrefix(byte[] prefix, byte[] array) {
		if (prefix.length > array.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (prefix[i] != array[i]) {
				return false;
			}
		}
		return true;
	}

	/** Returns the first index at or after start where the pattern occurs in the array, or -1. */
	public static int indexOf(byte[] pattern, byte[] array, int start) {
		// A negative start counts as 0. A pattern longer than the array gives -1, and an empty
		// pattern matches at start.
		outer: for (int i = Math.max(0, start); i <= array.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (array[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Returns whether the data starts with the magic bytes of a ZIP file. */
	public static boolean startsWithZipMagicBytes(byte[] data) {
		return isPrefix(ZIP_MAGIC_BYTES, data);
	}
}
