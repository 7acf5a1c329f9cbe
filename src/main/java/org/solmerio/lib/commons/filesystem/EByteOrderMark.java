package org.solmerio.lib.commons.filesystem;

/** The Unicode byte order marks that may start a text file. */
public enum EByteOrderMark {

	/** UTF-32, big endian. */
	UTF_32BE("UTF-32BE", 0x00, 0x00, 0xFE, 0xFF),

	/** UTF-32, little endian (checked before UTF-16LE, whose mark is a prefix of this one). */
	UTF_32LE("UTF-32LE", 0xFF, 0xFE, 0x00, 0x00),

	/** UTF-8. */
	UTF_8("UTF-8", 0xEF, 0xBB, 0xBF),

	/** UTF-16, big endian. */
	UTF_16BE("UTF-16BE", 0xFE, 0xFF),

	/** UTF-16, little endian. */
	UTF_16LE("UTF-16LE", 0xFF, 0xFE);

	/** Name of the encoding. */
	private final String encoding;

	/** The bytes of the mark. */
	private final int[] bytes;

	/** Constructor. */
	EByteOrderMark(String encoding, int... bytes) {
		this.encoding = encoding;
		this.bytes = bytes;
	}

	/** Returns the name of the encoding indicated by this mark. */
	public String getEncoding() {
		return encoding;
	}

	/** Returns the number of bytes of the mark. */
	public int getBOMLength() {
		return bytes.length;
	}

	/** Returns the byte order mark the data starts with or null if there is none. */
	public static EByteOrderMark determineBOM(byte[] data) {
		// values() runs in declaration order. UTF-32LE must come before UTF-16LE because FF FE is
		// a prefix of FF FE 00 00. A UTF-16LE text starting with U+0000 is therefore reported as
		// UTF-32LE.
		for (EByteOrderMark bom : values()) {
			if (bom.isPrefixOf(data)) {
				return bom;
			}
		}
		return null;
	}

	/** Returns whether the data starts with this mark. */
	private boolean isPrefixOf(byte[] data) {
		// Data shorter than the mark never matches, so an empty array yields null.
		if (data.length < bytes.length) {
			return false;
		}
		for (int i = 0; i < bytes.length; i++) {
			// The mask makes bytes unsigned, so 0xFF compares as 255 rather than -1.
			if ((data[i] & 0xFF) != bytes[i]) {
				return false;
			}
		}
		return true;
	}
}
