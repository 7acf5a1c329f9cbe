package org.solmerio.engine.index.findings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Describes a finding type: what the findings mean and what their properties mean. */
public class FindingTypeDescription implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The description. */
	private final String description;

	/** Descriptions of the finding properties by property name. */
	private final HashMap<String, String> propertyDescriptions = new HashMap<>();

	/** Constructor. */
	public FindingTypeDescription(String description) {
		// Starts with no property descriptions.
		this(description, new HashMap<>());
	}

	/** Constructor with descriptions of the finding properties. */
	public FindingTypeDescription(String description, Map<String, String> propertyDescriptions) {
		this.description = description;
		// Copies the entries, so later changes to the caller's map do not affect this description.
		this.propertyDescriptions.putAll(propertyDescriptions);
	}
}
