package org.solmerio.engine.index.dependencies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * The types a type depends on, each with the locations of its references.
 */
public class TypeDependencies implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The depending type. */
	private final String type;

	/** The referenced types with the locations of the references. */
	private final LinkedHashMap<String, List<TextRegionLocation>> dependencyLocations = new LinkedHashMap<>();

	/** Constructor. */
	public TypeDependencies(String type, ListMap<String, TextRegionLocation> dependencies) {
		this.type = type;
		for (String dependency : dependencies.getKeys()) {
			// Each location list is copied. The LinkedHashMap keeps the key order of
			// dependencies.getKeys().
			dependencyLocations.put(dependency, new ArrayList<>(dependencies.getCollection(dependency)));
		}
	}

	/** Returns the depending type. */
	public String getType() {
		return type;
	}

	/** Returns the referenced types. */
	public Set<String> getDependencies() {
		// This is the live key view, so removing a type from it also drops its locations from this
		// object.
		return dependencyLocations.keySet();
	}

	/** Returns the referenced types with the locations of the references. */
	public Map<String, List<TextRegionLocation>> getDependencyLocations() {
		// Returns the internal map itself, so changes by the caller alter this object.
		return dependencyLocations;
	}
}
