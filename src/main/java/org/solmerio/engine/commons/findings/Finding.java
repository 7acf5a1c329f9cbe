package org.solmerio.engine.commons.findings;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/** A finding that is attached to a finding group within a finding report. */
public class Finding {

	/** The group of the finding. */
	private final FindingGroup group;

	/** The message. */
	private final String message;

	/** The location. */
	private ElementLocation location;

	/** Additional (displayed) properties. */
	private final Map<String, Object> properties = new HashMap<>();

	/** Further values stored at the finding (e.g. statement paths). */
	private final Map<String, Object> values = new HashMap<>();

	/** Constructor. */
	public Finding(FindingGroup group, String message, ElementLocation location) {
		// Only sets the parent. It does not add the finding to the group's list;
		// FindingGroup.createFinding does both.
		this.group = group;
		this.message = message;
		this.location = location;
	}

	/** Copy constructor placing a copy of the given finding into the given group. */
	public Finding(FindingGroup group, Finding other) {
		// The location object is shared with the original. This is harmless while ElementLocation
		// and its subclasses keep only final fields.
		this(group, other.message, other.location);
		// The maps are new, but entries are copied by reference, so mutable values in them (e.g.
		// statement paths) are shared by both findings.
		properties.putAll(other.properties);
		values.putAll(other.values);
	}

	/** Returns the group. */
	public FindingGroup getParent() {
		return group;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the location. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Sets the location. */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns the (modifiable) properties. */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/** Returns the value stored for the key (or null). */
	public Object getValue(String key) {
		return values.get(key);
	}

	/** Stores a value for the key. */
	public void setValue(String key, Object value) {
		values.put(key, value);
	}
}
