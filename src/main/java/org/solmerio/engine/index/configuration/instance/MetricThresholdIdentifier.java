package org.solmerio.engine.index.configuration.instance;

import java.io.Serializable;
import java.util.Objects;

/** Identifies a threshold in a configuration by group name and display name. */
public class MetricThresholdIdentifier implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The group name. */
	private final String groupName;

	/** The display name of the threshold. */
	private final String thresholdDisplayName;

	/** Constructor. */
	public MetricThresholdIdentifier(String groupName, String thresholdDisplayName) {
		this.groupName = groupName;
		this.thresholdDisplayName = thresholdDisplayName;
	}

	/** Constructor for the threshold in the group. */
	public MetricThresholdIdentifier(MetricThresholdGroup group, MetricThresholdBase threshold) {
		// Uses the threshold's display name, so a renamed threshold gets a different identifier.
		this(group.getName(), threshold.getDisplayName());
	}

	/** Returns the group name. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the display name of the threshold. */
	public String getThresholdDisplayName() {
		return thresholdDisplayName;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof rejects null and admits subclasses. Either field may be null, and
		// Objects.equals treats two nulls as equal.
		if (!(obj instanceof MetricThresholdIdentifier)) {
			return false;
		}
		MetricThresholdIdentifier other = (MetricThresholdIdentifier) obj;
		return Objects.equals(groupName, other.groupName)
				&& Objects.equals(thresholdDisplayName, other.thresholdDisplayName);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, which keeps the identifier usable as a map
		// key.
		return Objects.hash(groupName, thresholdDisplayName);
	}
}
