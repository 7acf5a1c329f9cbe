package org.solmerio.engine.commons.findings;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** A named category of findings, consisting of finding groups. */
public class FindingCategory {

	/** The name of the category. */
	private final String name;

	/** The groups by name. */
	private final Map<String, FindingGroup> groups = new LinkedHashMap<>();

	/** Constructor. */
	public FindingCategory(String name) {
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the group of the given name, creating it if necessary. */
	public FindingGroup getOrCreateFindingGroup(String groupName) {
		// The same name always yields the same group. Insertion order is kept, which fixes the
		// group order of copies and of the XML output.
		return groups.computeIfAbsent(groupName, key -> new FindingGroup(key, this));
	}

	/** Returns the groups of this category. */
	public Collection<FindingGroup> getGroups() {
		// This is a live view: groups created later show up in it.
		return groups.values();
	}
}
