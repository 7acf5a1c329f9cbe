package eu.galriro.solmerio.engine.testgap.melnevo;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Extracts the mapping of .NET method tokens to source regions from portable PDB files (the ECMA-335 metadata format
 * of symbol files): the tables Document and MethodDebugInformation of the "#~" stream, with the document names and
 * sequence points from the "#Blob" heap. Row n of MethodDebugInformation belongs to the method with the metadata
 * token 0x06000000 + n, given in decimal as the profiler writes it; its region spans the lines of its visible
 * sequence points in its first document. A portable PDB does not name its assembly, so the file name without
 * extension is taken.
 */
public class MethodMappingAnalysisUtils {

	/** Signature of a metadata root ("BSJB"). */
	private static final int METADATA_SIGNATURE = 0x424A5342;

	/** Table number of Document; MethodDebugInformation follows it. */
	private static final int DOCUMENT_TABLE = 0x30;

	/** Table of the method definitions in metadata tokens. */
	private static final int METHOD_DEF_TOKEN = 0x06000000;

	/** Analyzes the symbol file at the given path. */
	public static MethodMappingContainer analyzeSymbolFile(String symbolFilePath) throws SolmeRioException {
		File file = new File(symbolFilePath);
		try {
			// Metadata integers are little-endian; the order must be set before the first
			// multi-byte read.
			ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
			return new MethodMappingContainer(FileSystemUtils.getFilenameWithoutExtension(file),
					new PortablePdbReader(buffer).readMappings());
		} catch (IOException | RuntimeException e) {
			throw new SolmeRioException("Could not read " + symbolFilePath + " as portable PDB file: " + e, e);
		}
	}

	/** Reads the method mappings of a portable PDB file. */
	private static class PortablePdbReader {

		/** The file content. */
		private final ByteBuffer buffer;

		/** Start offsets of the streams by name. */
		private final Map<String, Integer> streams = new HashMap<>();

		/** Size of indexes into the blob heap (2 or 4). */
		private int blobIndexSize;

		/** Size of indexes into the GUID heap (2 or 4). */
		private int guidIndexSize;

		/** Constructor reading the stream headers. */
		private PortablePdbReader(ByteBuffer buffer) throws IOException {
			this.buffer = buffer;
			if (buffer.getInt(0) != METADATA_SIGNATURE) {
				throw new IOException("no metadata signature");
			}
			// The version length is at offset 12 and the version string starts at 16, so this is
			// the offset of the flags field.
			int position = 16 + buffer.getInt(12);
			// The stream count follows the 2 flag bytes and is masked to stay unsigned.
			int streamCount = buffer.getShort(position + 2) & 0xFFFF;
			position += 4;
			for (int i = 0; i < streamCount; i++) {
				// Each header is a 4-byte offset, a 4-byte size that is skipped, then a
				// zero-terminated name.
				int offset = buffer.getInt(position);
				StringBuilder name = new StringBuilder();
				position += 8;
				while (buffer.get(position) != 0) {
					name.append((char) buffer.get(position++));
				}
				// Skips the terminator and pads to 4 bytes: a name "#~" starting at 100 ends at
				// 102, and the next header starts at 104.
				position = (position + 4) & ~3;
				// Stream offsets are used as buffer positions, since the metadata root starts at
				// offset 0.
				streams.put(name.toString(), offset);
			}
			// #Blob is read later without a check.
			if (!streams.containsKey("#Pdb") || !streams.containsKey("#~")) {
				throw new IOException("no portable PDB streams");
			}
		}

		/** Reads the mappings of all methods with visible sequence points. */
		private List<MethodMapping> readMappings() {
			int tables = streams.get("#~");
			// HeapSizes is byte 6; bit 0x02 widens GUID indexes and bit 0x04 widens blob indexes
			// to 4 bytes.
			int heapSizes = buffer.get(tables + 6);
			guidIndexSize = (heapSizes & 0x02) != 0 ? 4 : 2;
			blobIndexSize = (heapSizes & 0x04) != 0 ? 4 : 2;
			// Valid is at offset 8 and Sorted at 16, so the row counts start at 24.
			long valid = buffer.getLong(tables + 8);
			int position = tables + 24;
			int[] rows = new int[64];
			// One 4-byte count follows per set bit, in table order; absent tables keep 0 rows.
			for (int table = 0; table < 64; table++) {
				if ((valid & (1L << table)) != 0) {
					rows[table] = buffer.getInt(position);
					position += 4;
				}
			}
			// A Document row holds two blob indexes (name and hash) and two GUID indexes.
			int documentRowSize = 2 * blobIndexSize + 2 * guidIndexSize;
			// Indexes into a table are 2 bytes while it has fewer than 65536 rows.
			int documentIndexSize = rows[DOCUMENT_TABLE] < 0x10000 ? 2 : 4;
			// This requires Document to be the first table with rows, directly followed by
			// MethodDebugInformation.
			int documents = position;
			int methods = documents + rows[DOCUMENT_TABLE] * documentRowSize;
			List<MethodMapping> mappings = new ArrayList<>();
			// Rows are 1-based, as are metadata tokens.
			for (int row = 1; row <= rows[DOCUMENT_TABLE + 1]; row++) {
				// A MethodDebugInformation row is a Document index followed by a sequence point
				// blob index.
				int rowStart = methods + (row - 1) * (documentIndexSize + blobIndexSize);
				int document = readIndex(rowStart, documentIndexSize);
				int sequencePoints = readIndex(rowStart + documentIndexSize, blobIndexSize);
				MethodMapping mapping = readMethod(row, document, sequencePoints, documents, documentRowSize);
				if (mapping != null) {
					mappings.add(mapping);
				}
			}
			return mappings;
		}

		/**
		 * Reads the sequence points of a method and returns its mapping, or null if it has no visible sequence
		 * point.
		 */
		private MethodMapping readMethod(int row, int document, int sequencePointsBlob, int documents,
				int documentRowSize) {
			// Blob index 0 is the empty blob: the method has no sequence points and gets no
			// mapping.
			if (sequencePointsBlob == 0) {
				return null;
			}
			int[] cursor = { blobStart(sequencePointsBlob) };
			int end = cursor[0] + blobLength(sequencePointsBlob);
			// Skips the leading local signature value, which is not needed.
			readUnsigned(cursor);
			// Document 0 means the initial document is stored in the blob instead.
			if (document == 0) {
				document = readUnsigned(cursor);
			}
			int firstDocument = document;
			int startLine = -1, startColumn = 0, minLine = Integer.MAX_VALUE, maxLine = 0;
			// The first record may have IL offset delta 0 without marking a document change.
			for (boolean first = true; cursor[0] < end; first = false) {
				int ilOffsetDelta = readUnsigned(cursor);
				// A later zero delta marks a document record; the next value is the new document.
				if (!first && ilOffsetDelta == 0) {
					document = readUnsigned(cursor);
					continue;
				}
				int lineDelta = readUnsigned(cursor);
				// The column delta is unsigned when the line delta is 0, and signed otherwise.
				int columnDelta = lineDelta == 0 ? readUnsigned(cursor) : readSigned(cursor);
				// Both deltas 0 mark a hidden point, which carries no start position and leaves
				// the running line unchanged.
				if (lineDelta == 0 && columnDelta == 0) {
					continue;
				}
				// The first visible point holds the absolute line and column; later ones hold
				// signed deltas from the previous visible point.
				if (startLine < 0) {
					startLine = readUnsigned(cursor);
					startColumn = readUnsigned(cursor);
				} else {
					startLine += readSigned(cursor);
					startColumn += readSigned(cursor);
				}
				// Only lines in the first document count, so a method spread over several files
				// maps to its first one.
				if (document == firstDocument) {
					minLine = Math.min(minLine, startLine);
					// The end line is the start line plus the line delta: start 10 with delta 2
					// gives 12.
					maxLine = Math.max(maxLine, startLine + lineDelta);
				}
			}
			// Lines start at 1, so 0 means no visible point lay in the first document.
			if (maxLine == 0) {
				return null;
			}
			// The name is the first column of the 1-based Document row.
			int nameBlob = readIndex(documents + (firstDocument - 1) * documentRowSize, blobIndexSize);
			// Row 1 gives 0x06000001, written as "100663297".
			return new MethodMapping(Integer.toString(METHOD_DEF_TOKEN + row), new LineBasedRegion(minLine, maxLine),
					readDocumentName(nameBlob));
		}

		/** Reads a document name: a separator and the blobs of the parts. */
		private String readDocumentName(int blob) {
			int[] cursor = { blobStart(blob) };
			int end = cursor[0] + blobLength(blob);
			// The first byte is the separator; 0 joins the parts with nothing.
			char separator = (char) buffer.get(cursor[0]++);
			StringBuilder name = new StringBuilder();
			for (boolean first = true; cursor[0] < end; first = false) {
				// Each part is a blob index; 0 stands for an empty part, which still gets a
				// separator.
				int part = readUnsigned(cursor);
				if (!first && separator != 0) {
					name.append(separator);
				}
				if (part != 0) {
					byte[] bytes = new byte[blobLength(part)];
					buffer.get(blobStart(part), bytes);
					// Parts are UTF-8.
					name.append(new String(bytes, StandardCharsets.UTF_8));
				}
			}
			return name.toString();
		}

		/** Returns the offset of the content of the blob. */
		private int blobStart(int blob) {
			// A blob starts with its compressed length, which is skipped here.
			int[] cursor = { streams.get("#Blob") + blob };
			readUnsigned(cursor);
			return cursor[0];
		}

		/** Returns the length of the blob. */
		private int blobLength(int blob) {
			return readUnsigned(new int[] { streams.get("#Blob") + blob });
		}

		/** Reads a table or heap index of the given size. */
		private int readIndex(int position, int size) {
			if (size == 2) {
				// The mask keeps 2-byte indexes above 0x7FFF from turning negative.
				return buffer.getShort(position) & 0xFFFF;
			}
			return buffer.getInt(position);
		}

		/** Reads a compressed unsigned integer at the cursor and advances it. */
		private int readUnsigned(int[] cursor) {
			int first = buffer.get(cursor[0]) & 0xFF;
			// One byte, leading bit 0: values 0 to 0x7F.
			if ((first & 0x80) == 0) {
				cursor[0] += 1;
				return first;
			}
			// Two bytes, leading bits 10: 14 value bits; 0x80 0x80 gives 0x80.
			if ((first & 0xC0) == 0x80) {
				int value = ((first & 0x3F) << 8) | (buffer.get(cursor[0] + 1) & 0xFF);
				cursor[0] += 2;
				return value;
			}
			// Otherwise four bytes with 29 value bits.
			int value = ((first & 0x1F) << 24) | ((buffer.get(cursor[0] + 1) & 0xFF) << 16)
					| ((buffer.get(cursor[0] + 2) & 0xFF) << 8) | (buffer.get(cursor[0] + 3) & 0xFF);
			cursor[0] += 4;
			return value;
		}

		/** Reads a compressed signed integer (sign in the lowest bit) at the cursor and advances it. */
		private int readSigned(int[] cursor) {
			int start = cursor[0];
			int value = readUnsigned(cursor);
			// Value bits after the sign bit, indexed by encoded length 1, 2 or 4.
			int bits = new int[] { 0, 6, 13, 0, 28 }[cursor[0] - start];
			// Odd values are negative; subtracting 2^bits restores them. The byte 0x7F gives 63 -
			// 64 = -1.
			return (value & 1) == 0 ? value >> 1 : (value >> 1) - (1 << bits);
		}
	}

	/** The method mappings of one assembly. */
	public static class MethodMappingContainer {

		/** The name of the assembly. */
		private final String assemblyName;

		/** The mappings. */
		private final List<MethodMapping> methodMappings;

		/** Constructor. */
		public MethodMappingContainer(String assemblyName, List<MethodMapping> methodMappings) {
			this.assemblyName = assemblyName;
			this.methodMappings = methodMappings;
		}

		/** Returns the name of the assembly. */
		public String getAssemblyName() {
			return assemblyName;
		}

		/** Returns the mappings. */
		public List<MethodMapping> getMethodMappings() {
			return methodMappings;
		}
	}

	/** The source region of a method, identified by its metadata token. */
	public static class MethodMapping {

		/** The metadata token of the method. */
		private final String methodToken;

		/** The lines of the method. */
		private final LineBasedRegion region;

		/** The source file, or null if unknown. */
		private final String sourceFile;

		/** Constructor. */
		public MethodMapping(String methodToken, LineBasedRegion region, String sourceFile) {
			this.methodToken = methodToken;
			this.region = region;
			this.sourceFile = sourceFile;
		}

		/** Returns the metadata token of the method. */
		public String getMethodToken() {
			return methodToken;
		}

		/** Returns the lines of the method. */
		public LineBasedRegion getRegion() {
			return region;
		}

		/** Returns the source file, if known. */
		public Optional<String> getSourceFile() {
			return Optional.ofNullable(sourceFile);
		}
	}
}
