package org.solmerio.engine.index.configuration.model;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Template of a quality indicator (e.g. "Code Anomalies"): a named collection
 * of analysis groups. Only groups registered at the configuration template may
 * be added.
 */
public class QualityIndicatorTemplate {

	/** The name. */
	private final String name;

	/** The groups. */
	private final List<AnalysisGroupDescriptor> groups = new ArrayList<>();

	/** Constructor. */
	public QualityIndicatorTemplate(String name, AnalysisGroupDescriptor... groups) {
		this.name = name;
		for (AnalysisGroupDescriptor group : groups) {
			// Goes through addGroup so that the registration check and duplicate skipping also
			// apply to the constructor's groups.
			addGroup(group);
		}
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Adds a registered group (ignored if it is already contained). */
	public void addGroup(AnalysisGroupDescriptor group) {
		CCSMAssert.isTrue(group.isRegistered(),
				"Analysis group " + group.getName() + " must be registered before adding it to indicator " + name);
		// Keeps insertion order and makes adding the same group twice a no-op.
		if (!groups.contains(group)) {
			groups.add(group);
		}
	}

	/** Returns the names of the groups. */
	public List<String> getGroupNames() {
		// A fresh list on each call, so callers cannot change the contained groups through it.
		List<String> names = new ArrayList<>();
		for (AnalysisGroupDescriptor group : groups) {
			names.add(group.getName());
		}
		return names;
	}
}
