package org.solmerio.engine.core.driver.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * Reads property lists in the format of block configurations: one "key = value" per line; lines starting with '#'
 * and empty lines are ignored; a line ending with a backslash continues on the next line; a key may occur several
 * times, giving several values.
 */
public class PropertyUtils {

	/** Reads the property file (UTF-8). */
	public static <T> ListMap<String, T> parseCqProperties(File file) throws IOException {
		return parseCqProperties(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
	}

	/**
	 * Parses the property lines. The values are strings; the value type parameter only lets callers choose a
	 * supertype of {@link String} (e.g. {@link Object}) for the map.
	 *
	 * @throws IOException
	 *             if a line has no '='.
	 */
	@SuppressWarnings("unchecked")
	public static <T> ListMap<String, T> parseCqProperties(List<String> lines) throws IOException {
		ListMap<String, T> result = new ListMap<>();
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < lines.size(); i++) {
			// Each physical line is stripped first, so continuations lose their leading blanks: "a
			// = x \" then "  y" give the value "x y".
			String part = lines.get(i).strip();
			// Comment and empty lines are skipped only outside a continuation; inside one, a "#"
			// line becomes part of the value.
			if (line.length() == 0 && (part.isEmpty() || part.startsWith("#"))) {
				continue;
			}
			// On the last line a trailing backslash stays in the value, as there is no next line
			// to join.
			if (part.endsWith("\\") && i + 1 < lines.size()) {
				line.append(part, 0, part.length() - 1);
				continue;
			}
			line.append(part);
			// Only the first '=' separates, so "a = b=c" gives key "a" and value "b=c".
			int separator = line.indexOf("=");
			if (separator < 0) {
				throw new IOException("Missing '=' in property line " + (i + 1) + ": " + line);
			}
			result.add(line.substring(0, separator).strip(), (T) line.substring(separator + 1).strip());
			line.setLength(0);
		}
		return result;
	}
}
