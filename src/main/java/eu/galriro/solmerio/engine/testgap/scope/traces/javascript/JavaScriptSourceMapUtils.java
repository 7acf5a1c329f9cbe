package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import java.util.ArrayList;
import java.util.List;

/** Decodes the mappings of source maps (version 3, Base64 VLQ) and looks up original positions. */
public class JavaScriptSourceMapUtils {

	/** The Base64 alphabet. */
	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * Decodes the mappings into one list of segments per generated line (';' separates lines, ',' segments). Fields
	 * are relative to the previous segment; the generated column restarts on each line.
	 *
	 * @throws IllegalArgumentException
	 *             if the mappings contain a character outside the Base64 alphabet or a truncated value
	 */
	public static List<List<Base64DecodedSegment>> decodeSourceMap(String mappings) {
		List<List<Base64DecodedSegment>> lines = new ArrayList<>();
		// File, line and column carry across lines. Only the generated column restarts for each
		// line.
		int fileIndex = 0;
		int originalLine = 0;
		int originalColumn = 0;
		// Limit -1 keeps trailing empty lines, so "AAAA;;" yields three lines, the last two empty.
		for (String line : mappings.split(";", -1)) {
			List<Base64DecodedSegment> segments = new ArrayList<>();
			int generatedColumn = 0;
			for (String segment : line.split(",")) {
				if (segment.isEmpty()) {
					continue;
				}
				List<Integer> values = decodeVlq(segment);
				generatedColumn += values.get(0);
				// Fewer than four fields count as unmapped and leave the carried original position
				// unchanged. A fifth field is ignored.
				if (values.size() < 4) {
					segments.add(new Base64DecodedSegment(generatedColumn, -1, -1, -1));
					continue;
				}
				fileIndex += values.get(1);
				originalLine += values.get(2);
				originalColumn += values.get(3);
				segments.add(new Base64DecodedSegment(generatedColumn, fileIndex, originalLine, originalColumn));
			}
			lines.add(segments);
		}
		return lines;
	}

	/** Decodes the Base64 VLQ values of one segment. */
	private static List<Integer> decodeVlq(String segment) {
		List<Integer> values = new ArrayList<>();
		int value = 0;
		int shift = 0;
		for (char character : segment.toCharArray()) {
			int digit = BASE64.indexOf(character);
			if (digit < 0) {
				throw new IllegalArgumentException("Invalid character '" + character + "' in source map segment");
			}
			// Each digit gives 5 bits, lowest first, and bit 32 marks that more digits follow. For
			// example, 'g' (32) then 'B' (1) give 1 << 5 = 32.
			value += (digit & 31) << shift;
			if ((digit & 32) != 0) {
				shift += 5;
				continue;
			}
			// The lowest bit is the sign, so 32 decodes to 16, 'C' (2) to 1 and 'D' (3) to -1.
			values.add((value & 1) == 0 ? value >> 1 : -(value >> 1));
			value = 0;
			shift = 0;
		}
		// A nonzero shift means the last digit still had its continuation bit set.
		if (shift != 0) {
			throw new IllegalArgumentException("Truncated value in source map segment " + segment);
		}
		return values;
	}

	/**
	 * Returns the mapped segment covering the given position of the generated file (line one-based, column
	 * zero-based), i.e. the last mapped segment of the line starting at or before the column; null if there is none.
	 */
	public static Base64DecodedSegment getOriginalPositionFor(int generatedLine, int generatedColumn,
			List<List<Base64DecodedSegment>> decodedMapping) {
		if (generatedLine < 1 || generatedLine > decodedMapping.size()) {
			return null;
		}
		Base64DecodedSegment result = null;
		for (Base64DecodedSegment segment : decodedMapping.get(generatedLine - 1)) {
			// Segments are taken to be in column order. An unmapped segment is skipped and never
			// replaces an earlier mapped result.
			if (segment.getGeneratedColumn() > generatedColumn) {
				break;
			}
			if (segment.getOriginalFileIndex() >= 0) {
				result = segment;
			}
		}
		return result;
	}
}
