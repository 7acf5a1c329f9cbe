package org.solmerio.engine.index.configuration.instance;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A quality indicator of an analysis profile: its analysis groups (with their
 * settings) and indicator-specific options.
 */
public class QualityIndicator extends NamedConfigurableObjectBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The groups. */
	private final List<AnalysisGroup> groups = new ArrayList<>();

	/** Constructor. */
	public QualityIndicator(String name) {
		super(name);
	}

	/** Returns the groups. */
	public UnmodifiableList<AnalysisGroup> getGroups() {
		// Callers get a read-only list; groups are added only through addGroup, which does not
		// check for duplicates.
		return CollectionUtils.asUnmodifiable(groups);
	}

	/** Adds a group. */
	public void addGroup(AnalysisGroup group) {
		groups.add(group);
	}
}
