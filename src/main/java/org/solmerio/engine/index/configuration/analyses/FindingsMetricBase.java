package org.solmerio.engine.index.configuration.analyses;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the metrics derived from findings (counts and densities),
 * optionally restricted to findings of one color.
 */
public abstract class FindingsMetricBase {

	/** The color of the counted findings (null for all findings). */
	protected ETrafficLightColor color;

	/** The metric ID. */
	protected String id;

	/** The display name. */
	protected String name;

	/** The description. */
	protected String description;

	/** Returns the metric ID. */
	public String getId() {
		return id;
	}

	/** Returns the display name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Registers the metric (and its helper metrics) in the schema. */
	public abstract void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException;

	/**
	 * Creates an ID from the non-empty parts: lower case, joined by "-", with
	 * whitespace replaced by "-", e.g. ("Number of Findings", "red") gives
	 * "number-of-findings-red".
	 */
	protected static String generateIdFromName(String... parts) {
		List<String> nonEmptyParts = new ArrayList<>();
		for (String part : parts) {
			// Null and empty parts are dropped, so no empty segment is created between dashes.
			if (!StringUtils.isEmpty(part)) {
				nonEmptyParts.add(part.trim());
			}
		}
		// The English locale keeps IDs stable across default locales, for example Turkish casing
		// of "I". A run of whitespace inside a part becomes a single dash, e.g. ("Findings
		// Count") gives "findings-count".
		return StringUtils.concat(nonEmptyParts, "-").toLowerCase(Locale.ENGLISH).replaceAll("\\s+", "-");
	}
}
