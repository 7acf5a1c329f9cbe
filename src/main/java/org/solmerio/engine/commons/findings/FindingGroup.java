package org.solmerio.engine.commons.findings;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/** A named group of findings within a category. */
public class FindingGroup {

	/** The name of the group. */
	private final String name;

	/** The category this group belongs to. */
	private final FindingCategory category;

	/** The findings of this group. */
	private final List<Finding> findings = new ArrayList<>();

	/** Constructor. */
	public FindingGroup(String name, FindingCategory category) {
		this.name = name;
		this.category = category;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the category. */
	public FindingCategory getCategory() {
		return category;
	}

	/** Returns the findings of this group. */
	public List<Finding> getFindings() {
		// The live list is returned; changes to it change the group.
		return findings;
	}

	/** Creates a finding in this group and returns it. */
	public Finding createFinding(String message, ElementLocation location) {
		// The finding gets this group as its parent and is listed here in one step, so the two
		// cannot disagree.
		Finding finding = new Finding(this, message, location);
		findings.add(finding);
		return finding;
	}

	/** Adds a finding (that must belong to this group). */
	void addFinding(Finding finding) {
		// The finding's parent is neither checked nor changed. Callers must pass a finding created
		// with this group as parent, as FindingReport.copyAll does.
		findings.add(finding);
	}
}
