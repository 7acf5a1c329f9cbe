package org.solmerio.engine.persistence.store.util;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

/**
 * LZ4 compression of byte arrays. Data shorter than {@link #COMPRESSION_THRESHOLD} is kept as is. The first byte
 * tells the format: {@link #RAW} followed by the data, or {@link #LZ4} followed by the uncompressed length (4 bytes)
 * and the compressed data.
 */
public class LZ4Utils {

	/** Data shorter than this is not compressed. */
	private static final int COMPRESSION_THRESHOLD = 64;

	/** Format byte of uncompressed data. */
	private static final byte RAW = 0;

	/** Format byte of compressed data. */
	private static final byte LZ4 = 1;

	/** The compressor. */
	private static final LZ4Compressor COMPRESSOR = LZ4Factory.fastestInstance().fastCompressor();

	/** The decompressor. */
	private static final LZ4FastDecompressor DECOMPRESSOR = LZ4Factory.fastestInstance().fastDecompressor();

	/** Compresses the data. */
	public static byte[] compress(byte[] data) {
		// Below 64 bytes only the RAW byte is put in front, e.g. 10 bytes of data become 11.
		if (data.length < COMPRESSION_THRESHOLD) {
			byte[] result = new byte[data.length + 1];
			result[0] = RAW;
			System.arraycopy(data, 0, result, 1, data.length);
			return result;
		}
		// Five header bytes: the format byte and the 4-byte big-endian uncompressed length, which
		// the fast decompressor needs to know the output size.
		byte[] buffer = new byte[5 + COMPRESSOR.maxCompressedLength(data.length)];
		ByteBuffer.wrap(buffer).put(LZ4).putInt(data.length);
		int length = COMPRESSOR.compress(data, 0, data.length, buffer, 5, buffer.length - 5);
		// Trims the worst-case buffer to the header plus the actual compressed length.
		byte[] result = new byte[5 + length];
		System.arraycopy(buffer, 0, result, 0, result.length);
		return result;
	}

	/** Decompresses data created by {@link #compress(byte[])}. */
	public static byte[] decompress(byte[] compressed) throws IOException {
		try {
			ByteBuffer buffer = ByteBuffer.wrap(compressed);
			byte format = buffer.get();
			if (format == RAW) {
				// Everything after the format byte is the data; a 1-byte input gives an empty
				// result.
				byte[] result = new byte[compressed.length - 1];
				buffer.get(result);
				return result;
			}
			if (format != LZ4) {
				throw new IOException("Unknown compression format " + format);
			}
			// The length written by compress; the fast decompressor fills exactly this many bytes.
			byte[] result = new byte[buffer.getInt()];
			DECOMPRESSOR.decompress(compressed, 5, result, 0, result.length);
			return result;
		} catch (RuntimeException e) {
			throw new IOException("Could not decompress value", e);
		}
	}
}
