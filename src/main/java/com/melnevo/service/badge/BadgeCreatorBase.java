package com.melnevo.service.badge;

import com.melnevo.service.BundleContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Base class for classes that create and modify svg badges.
 */
public abstract class BadgeCreatorBase<T> {

	/** Pattern for detecting placeholders in the svg image */
	private static final Pattern PATTERN = Pattern.compile("\\$\\{(.+?)\\}");

	/** Mapping of placeholders (which are also regex groups in {@link #PATTERN}) to their replacements */
	private static final Map<String, String> PLACEHOLDER_REPLACEMENTS_MAP = new HashMap<>();

	/** The svg image file of this badge */
	private File svgImage;

	/**
	 * Initializes the svg image if necessary, collects the replacements and returns the svg image with replaced
	 * placeholders.
	 */
	public String createBadge(T dataObject) throws IOException {
		// The template file is resolved once per instance and reused for later badges; the file
		// itself is re-read on every call.
		if (svgImage == null) {
			svgImage = BundleContext.getInstance().getResourceAsFile(getTemplateName());
		}
		// The replacement map is static and shared by every badge creator instance and thread, so
		// it is cleared before each badge; concurrent calls are serialized on the map so that
		// replacements from different badges do not mix.
		synchronized (PLACEHOLDER_REPLACEMENTS_MAP) {
			PLACEHOLDER_REPLACEMENTS_MAP.clear();
			addReplacements(dataObject);
			return replacePlaceholders();
		}
	}

	/**
	 * Put a placeholder replacement into the map
	 * @param placeholder The placeholder as used in the abstract svg image (without the '${}')
	 * @param replacement The string the placeholder will be replaced with
	 */
	protected void putReplacement(String placeholder, String replacement) {
		PLACEHOLDER_REPLACEMENTS_MAP.put(placeholder, replacement);
	}

	/**
	 * Replaces all placeholders in the svg image file that have a corresponding replacement in the map
	 * @return The new svg image with replaced placeholders
	 */
	protected String replacePlaceholders() throws IOException {
		String svgImageString = FileSystemUtils.readFile(svgImage);
		Matcher matcher = PATTERN.matcher(svgImageString);
		// appendReplacement requires a StringBuffer on older Java versions, which is why
		// StringBuilder is not used.
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			// Placeholders with no entry in the map are replaced by an empty string rather than
			// left as "${name}" in the output.
			String replacement = "";
			if (PLACEHOLDER_REPLACEMENTS_MAP.containsKey(matcher.group(1))) {
				replacement = PLACEHOLDER_REPLACEMENTS_MAP.get(matcher.group(1));
			}
			// Insert the replacement literally, without interpreting '$' or '\'
			matcher.appendReplacement(buffer, replacement == null ? "" : Matcher.quoteReplacement(replacement));
		}
		// Copies everything after the last placeholder; without it the svg would be cut off there.
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	/**
	 * Generate all needed replacements for a badge type and put them into the {@link #PLACEHOLDER_REPLACEMENTS_MAP}
	 * @implNote Task (using {@link #putReplacement(String, String)}) should be kept minimal to keep the logic separate
	 *           from the View and functionality from BadgeCreatorBase
	 * @see #putReplacement(String, String)
	 */
	protected abstract void addReplacements(T dataObject);

	/**
	 * Get the name for the svg image template which has the sample placeholders like {@code ${my-name}}
	 * @return The template name (e.g. 'my-template.svg')
	 */
	protected abstract String getTemplateName();
}
