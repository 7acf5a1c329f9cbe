package org.jacoco.core.internal.data;

/**
 * CRC-64 checksum (ISO 3309 polynomial, reflected) that can be extended value by value. It stands in
 * the place of the library's class of the same name, whose incremental update methods are private,
 * and offers the updates for bytes, ints and strings that {@link ClassIdVisitor} folds into a class
 * id.
 */
public final class CRC64 {

	/** The reflected ISO polynomial x^64 + x^4 + x^3 + x + 1. */
	private static final long POLY64REV = 0xd800000000000000L;

	/** The checksum of each byte value, for a table-driven update. */
	private static final long[] LOOKUPTABLE = new long[0x100];

	static {
		// The table is built once, when the class loads. Each entry is the byte value shifted
		// through 8 reflected steps.
		for (int i = 0; i < 0x100; i++) {
			long v = i;
			for (int j = 0; j < 8; j++) {
				if ((v & 1) == 1) {
					v = (v >>> 1) ^ POLY64REV;
				} else {
					v = (v >>> 1);
				}
			}
			LOOKUPTABLE[i] = v;
		}
	}

	/** No instances. */
	private CRC64() {
	}

	/** Returns the checksum extended by one byte. */
	public static long update(long sum, byte b) {
		// The low byte of sum XOR b selects the table entry, and it is mixed with the remaining
		// high bits.
		return (sum >>> 8) ^ LOOKUPTABLE[((int) sum ^ b) & 0xff];
	}

	/** Returns the checksum extended by the four bytes of an int, lowest byte first. */
	public static long update(long sum, int value) {
		for (int shift = 0; shift < 32; shift += 8) {
			// The byte cast keeps the low 8 bits, so 0x01020304 goes in as 04, 03, 02, 01.
			sum = update(sum, (byte) (value >>> shift));
		}
		return sum;
	}

	/** Returns the checksum extended by the two bytes of each char of a string, lowest byte first. */
	public static long update(long sum, String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Every char adds two bytes, so 'A' (0x0041) adds 0x41 and then 0x00.
			sum = update(sum, (byte) c);
			sum = update(sum, (byte) (c >>> 8));
		}
		return sum;
	}
}
