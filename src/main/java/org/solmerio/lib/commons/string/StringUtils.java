package org.solmerio.lib.commons.string;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.PairList;

/** Static helper methods for working with strings. */
public final class StringUtils {

	/** The empty string. */
	public static final String EMPTY_STRING = "";

	/** The platform's line separator. */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/** Pattern matching any kind of line break (Windows, Unix, old Mac). */
	private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\\r\\n|\\r|\\n");

	/** The escape character used by {@link #splitWithEscapeCharacter(String, String)}. */
	private static final String ESCAPE = "\\";

	/** Characters used by {@link #randomString(int)}. */
	private static final String RANDOM_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/** Random generator for {@link #randomString(int)}. */
	private static final Random RANDOM = new SecureRandom();

	/** No instances. */
	private StringUtils() {
		// utility class
	}

	/** Returns whether the string is <code>null</code> or has length 0. */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/** Returns the empty string for <code>null</code>, otherwise the string. */
	public static String emptyIfNull(String text) {
		// null maps to "", and every other string is returned unchanged.
		return defaultIfNull(text, EMPTY_STRING);
	}

	/** Returns <code>null</code> for an empty string, otherwise the string. */
	public static String nullIfEmpty(String text) {
		return isEmpty(text) ? null : text;
	}

	/** Returns the default value if the string is <code>null</code>. */
	public static String defaultIfNull(String text, String defaultValue) {
		return text == null ? defaultValue : text;
	}

	/** Encodes the string as UTF-8 bytes. */
	public static byte[] stringToBytes(String text) {
		// Always UTF-8, independent of the platform default charset.
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** Decodes UTF-8 bytes to a string; returns <code>null</code> for <code>null</code>. */
	public static String bytesToString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Removes the prefix if the string starts with it. */
	public static String stripPrefix(String text, String prefix) {
		if (text.startsWith(prefix)) {
			// An empty prefix leaves the text unchanged.
			return text.substring(prefix.length());
		}
		return text;
	}

	/** Removes the prefix (compared ignoring case) if the string starts with it. */
	public static String stripPrefixIgnoreCase(String text, String prefix) {
		if (startsWithIgnoreCase(text, prefix)) {
			// The match is case-insensitive character by character, so exactly prefix.length()
			// characters are removed.
			return text.substring(prefix.length());
		}
		return text;
	}

	/** Removes the suffix if the string ends with it. */
	public static String stripSuffix(String text, String suffix) {
		if (text.endsWith(suffix)) {
			return text.substring(0, text.length() - suffix.length());
		}
		return text;
	}

	/** Appends the suffix unless the string already ends with it. */
	public static String ensureEndsWith(String text, String suffix) {
		if (text.endsWith(suffix)) {
			return text;
		}
		return text + suffix;
	}

	/** Returns the string followed by the separator and the suffix. */
	public static String addSuffix(String text, String separator, String suffix) {
		return text + separator + suffix;
	}

	/** Returns whether the string starts with the prefix, ignoring case. */
	public static boolean startsWithIgnoreCase(String text, String prefix) {
		// Returns false, rather than throwing, when the prefix is longer than the text.
		return text.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/** Returns whether the string ends with the suffix, ignoring case. */
	public static boolean endsWithIgnoreCase(String text, String suffix) {
		// A suffix longer than the text gives a negative offset, for which regionMatches returns
		// false.
		return text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length());
	}

	/** Returns whether the string starts with any of the prefixes. */
	public static boolean startsWithOneOf(String text, String... prefixes) {
		// An empty array of prefixes gives false.
		return Arrays.stream(prefixes).anyMatch(text::startsWith);
	}

	/** Returns whether the string ends with any of the suffixes. */
	public static boolean endsWithOneOf(String text, String... suffixes) {
		return Arrays.stream(suffixes).anyMatch(text::endsWith);
	}

	/** Returns whether the string contains any of the given strings. */
	public static boolean containsOneOf(String text, Iterable<String> strings) {
		for (String string : strings) {
			if (text.contains(string)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the strings of the collection that end with the suffix. */
	public static List<String> filterBySuffix(String suffix, Collection<String> strings) {
		List<String> result = new ArrayList<>();
		for (String string : strings) {
			if (string.endsWith(suffix)) {
				result.add(string);
			}
		}
		return result;
	}

	/** Concatenates the string representations of the items, separated by a space. */
	public static String concat(Iterable<?> items) {
		return concat(items, " ");
	}

	/** Concatenates the string representations of the items, separated by the separator. */
	public static String concat(Iterable<?> items, String separator) {
		// The separator goes only between items. No items gives "", and a null item appends
		// "null".
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			if (!first) {
				builder.append(separator);
			}
			builder.append(item);
			first = false;
		}
		return builder.toString();
	}

	/** Concatenates the string representations of the items, separated by the separator. */
	public static String concat(Object[] items, String separator) {
		// Arrays.asList wraps the array without copying it.
		return concat(Arrays.asList(items), separator);
	}

	/**
	 * Concatenates the strings with the separator, escaping each occurrence of
	 * the separator in a string by a backslash. Reverse of
	 * {@link #splitWithEscapeCharacter(String, String)}.
	 */
	public static String concatWithEscapeCharacter(List<String> strings, String separator) {
		List<String> escaped = new ArrayList<>();
		for (String string : strings) {
			// The separator is escaped literally, while splitting treats it as a regex. The round
			// trip therefore only holds for separators that match themselves as a regex, such as
			// ",".
			escaped.add(string.replace(separator, ESCAPE + separator));
		}
		return concat(escaped, separator);
	}

	/**
	 * Splits the string at the separator (a regular expression) unless the
	 * separator is preceded by a backslash; escaped separators are unescaped.
	 * For example "a\,b,c" split at "," gives "a,b" and "c".
	 */
	public static List<String> splitWithEscapeCharacter(String text, String separator) {
		List<String> result = new ArrayList<>();
		// null and "" both give an empty list rather than [""].
		if (isEmpty(text)) {
			return result;
		}
		// The negative lookbehind splits only at separators not preceded by a backslash.
		// String.split drops trailing empty parts, so "a,b," gives [a, b].
		for (String part : text.split("(?<!\\\\)" + separator)) {
			// Turns each escaped "\," back into ",".
			result.add(part.replaceAll("\\\\(" + separator + ")", "$1"));
		}
		return result;
	}

	/** Splits the text into lines; an empty text gives no lines. */
	public static String[] splitLines(String text) {
		if (isEmpty(text)) {
			return new String[0];
		}
		// "\r\n" comes first in the pattern, so it is one break and not two. Trailing empty lines
		// are dropped: "a\n" gives ["a"], while countLines gives 2.
		return LINE_BREAK_PATTERN.split(text);
	}

	/** Splits the text into a list of lines; an empty text gives an empty list. */
	public static List<String> splitLinesAsList(String text) {
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size, and the
		// result should be modifiable.
		return new ArrayList<>(Arrays.asList(splitLines(text)));
	}

	/** Returns the number of lines of the text (number of line breaks plus one). */
	public static int countLines(String text) {
		Matcher matcher = LINE_BREAK_PATTERN.matcher(text);
		// The empty text counts as 1 line here, whereas splitLines gives none for it.
		int lines = 1;
		while (matcher.find()) {
			lines++;
		}
		return lines;
	}

	/** Replaces all line breaks by the given replacement. */
	public static String replaceLineBreaks(String text, String replacement) {
		// quoteReplacement makes "$" and "\" in the replacement literal.
		return LINE_BREAK_PATTERN.matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
	}

	/** Replaces all line breaks by the platform's line separator. */
	public static String normalizeLineSeparatorsPlatformSpecific(String text) {
		return replaceLineBreaks(text, LINE_SEPARATOR);
	}

	/** Replaces all line breaks by "\n". */
	public static String normalizeLineSeparatorsPlatformIndependent(String text) {
		return replaceLineBreaks(text, "\n");
	}

	/**
	 * Returns the name if it is not among the used names, otherwise the name
	 * with the smallest suffix "_1", "_2", ... that makes it unused. The used
	 * names are not changed.
	 */
	public static String createUniqueName(String name, Set<String> usedNames) {
		String result = name;
		// Tries "_1", "_2", and so on. For example, "a" with {"a", "a_1"} gives "a_2".
		for (int i = 1; usedNames.contains(result); i++) {
			result = name + "_" + i;
		}
		return result;
	}

	/** Returns the number of occurrences of the character in the text. */
	public static int countCharacter(String text, char character) {
		// Counts UTF-16 chars, not code points.
		return (int) text.chars().filter(c -> c == character).count();
	}

	/** Returns the part before the first separator, or the whole string if it contains none. */
	public static String getFirstPart(String text, char separator) {
		int index = text.indexOf(separator);
		return index == -1 ? text : text.substring(0, index);
	}

	/** Returns the part after the last separator, or the whole string if it contains none. */
	public static String getLastPart(String text, char separator) {
		return getLastPart(text, String.valueOf(separator));
	}

	/** Returns the part after the last separator, or the whole string if it contains none. */
	public static String getLastPart(String text, String separator) {
		int index = text.lastIndexOf(separator);
		// Skips the whole separator: "a.b.c" with "." gives "c".
		return index == -1 ? text : text.substring(index + separator.length());
	}

	/** Returns the part before the last separator, or the empty string if it contains none. */
	public static String removeLastPart(String text, char separator) {
		int index = text.lastIndexOf(separator);
		// Without a separator the result is "", unlike getLastPart, which returns the whole text.
		return index == -1 ? EMPTY_STRING : text.substring(0, index);
	}

	/** Returns the longest common suffix of both strings. */
	public static String longestCommonSuffix(String a, String b) {
		int length = 0;
		while (length < a.length() && length < b.length()
				&& a.charAt(a.length() - 1 - length) == b.charAt(b.length() - 1 - length)) {
			length++;
		}
		// Compares from the end of both strings: "testing" and "running" give "ing".
		return a.substring(a.length() - length);
	}

	/** Returns the reversed string. */
	public static String reverse(String text) {
		return new StringBuilder(text).reverse().toString();
	}

	/** Returns whether the string is a (possibly negative) decimal integer. */
	public static boolean isInteger(String text) {
		// The whole string must match. A "+" sign is rejected, and the value is not checked
		// against the int range.
		return text != null && text.matches("-?\\d+");
	}

	/** Returns a copy of the list with all strings lower-cased. */
	public static List<String> lowercaseList(Collection<String> strings) {
		List<String> result = new ArrayList<>(strings.size());
		for (String string : strings) {
			// toLowerCase without an argument uses the default locale.
			result.add(string.toLowerCase());
		}
		return result;
	}

	/**
	 * Applies all regex replacements in order, each to the result of the
	 * previous one.
	 */
	public static String applyAllReplacements(String text, PairList<Pattern, String> replacements) {
		for (int i = 0; i < replacements.size(); i++) {
			// Replacements may use group references like $1. Each one sees the output of the
			// previous one, so order matters.
			text = replacements.getFirst(i).matcher(text).replaceAll(replacements.getSecond(i));
		}
		return text;
	}

	/** Formats the fraction as a percentage, e.g. 0.12 as "12%". */
	public static String formatAsPercentage(double fraction) {
		// Locale.ENGLISH fixes the output regardless of the default locale. Rounding is to whole
		// percents: 0.126 gives "13%".
		return NumberFormat.getPercentInstance(Locale.ENGLISH).format(fraction);
	}

	/** Formats the number with grouping separators, e.g. 1234 as "1,234". */
	public static String format(Number number) {
		// At most 3 fraction digits: 1234.5678 gives "1,234.568".
		return NumberFormat.getInstance(Locale.ENGLISH).format(number);
	}

	/** Returns the stack trace of the throwable as a string. */
	public static String obtainStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** Returns a random string of letters and digits with the given length. */
	public static String randomString(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is picked uniformly from the 62 letters and digits.
			builder.append(RANDOM_CHARACTERS.charAt(RANDOM.nextInt(RANDOM_CHARACTERS.length())));
		}
		return builder.toString();
	}

	/** Encodes the bytes as a lower-case hex string. */
	public static String encodeAsHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask keeps negative bytes to two digits: -1 gives "ff".
			builder.append(String.format("%02x", b & 0xff));
		}
		return builder.toString();
	}

	/**
	 * Decodes a hex string to bytes.
	 *
	 * @throws NumberFormatException
	 *             if the string is no valid hex encoding.
	 */
	public static byte[] decodeFromHex(String hex) throws NumberFormatException {
		// Rejected up front so that parsing never meets half a pair.
		if (hex.length() % 2 != 0) {
			throw new NumberFormatException("Hex string has odd length: " + hex);
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			// Values above 127 wrap when cast: "ff" gives -1.
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
