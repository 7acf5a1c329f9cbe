package org.solmerio.engine.index.core.trigger;

import java.util.HashMap;
import java.util.Map;

/**
 * Attributes for store access (index access or producing deltas).
 */
public enum EStorageAccessAttribute {

	/** Read-only access to index. */
	READ_ONLY_INDEX_ATTRIBUTE_NAME("r-index"),

	/** Read-only access to the previous index version. */
	READ_ONLY_PREVIOUS_INDEX_ATTRIBUTE_NAME("r-prev-index"),

	/**
	 * Read-only access to the previous index versions for all parents in this
	 * branch.
	 */
	READ_ONLY_ALL_PARENT_INDEXES_ATTRIBUTE_NAME("r-all-parent-indexes"),

	/** Read-write access to index. */
	READ_WRITE_INDEX_ATTRIBUTE_NAME("rw-index"),

	/** Access to raw-store. */
	RAW_STORE_ATTRIBUTE_NAME("raw-store"),

	/** Write to delta. */
	DELTA_ATTRIBUTE_NAME("delta"),

	/** Read access to global store. */
	READ_ONLY_GLOBAL_STORE_ATTRIBUTE_NAME("r-global");

	/** The name of the attribute. */
	private final String attributeName;

	/** Map from attribute names to attribute enum. */
	private final static Map<String, EStorageAccessAttribute> byName = new HashMap<String, EStorageAccessAttribute>();

	/** Private default constructor */
	private EStorageAccessAttribute(String attributeName) {
		this.attributeName = attributeName;
	}

	/** Returns the attribute name */
	public String getAttributeName() {
		return attributeName;
	}

	/** Lookup by name */
	public static EStorageAccessAttribute getByAttributeName(
			String attributeName) {
		// The map is filled on the first lookup only. The lookup is case-sensitive, and unknown
		// names return null.
		if (byName.isEmpty()) {
			for (EStorageAccessAttribute value : EStorageAccessAttribute
					.values()) {
				byName.put(value.getAttributeName(), value);
			}
		}
		return byName.get(attributeName);
	}

}
