package com.melnevo.core.mail;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks that an HTML fragment (such as a custom mail header) is well nested: every opened element
 * is closed in the right order, apart from void elements like {@code <br>}.
 */
public class HTMLValidator {

	/** Matches a start or end tag; group 1 is the slash of end tags, group 2 the name, group 3 a self-closing slash. */
	private static final Pattern TAG_PATTERN = Pattern
			.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)(?:\\s+[^<>]*?)?\\s*(/?)>");

	/** Elements that have no end tag. */
	private static final Set<String> VOID_ELEMENTS = CollectionUtils.asHashSet("area", "base", "br", "col",
			"embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr");

	/** Returns whether the HTML fragment is well nested; empty or <code>null</code> text is valid. */
	public static boolean validate(String html) {
		if (html == null) {
			return true;
		}
		// comments may contain anything
		html = html.replaceAll("(?s)<!--.*?-->", "");
		Deque<String> openElements = new ArrayDeque<>();
		Matcher matcher = TAG_PATTERN.matcher(html);
		int end = 0;
		while (matcher.find()) {
			// Any "<" that does not begin a matched tag makes the fragment invalid, e.g. "a < b"
			// or "<!DOCTYPE html>".
			if (html.substring(end, matcher.start()).contains("<")) {
				// a "<" that starts no proper tag
				return false;
			}
			end = matcher.end();
			// Lowercasing makes "<DIV>" close with "</div>".
			String name = matcher.group(2).toLowerCase(Locale.ROOT);
			// End tags of void elements, such as "</br>", are skipped like their start tags rather
			// than matched.
			if (VOID_ELEMENTS.contains(name) || !matcher.group(3).isEmpty()) {
				continue;
			}
			if (matcher.group(1).isEmpty()) {
				openElements.push(name);
			} else if (!name.equals(openElements.poll())) {
				return false;
			}
		}
		// Unclosed elements, or a "<" after the last matched tag, make the fragment invalid.
		return openElements.isEmpty() && !html.substring(end).contains("<");
	}
}
