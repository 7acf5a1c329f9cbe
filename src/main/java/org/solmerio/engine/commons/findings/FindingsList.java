package org.solmerio.engine.commons.findings;

import java.util.ArrayList;

import org.solmerio.engine.commons.node.ISolmeRioNode;

/** A list of findings attached to a node (the owner of the findings). */
public class FindingsList extends ArrayList<Finding> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor; the list does not keep the owner. */
	public FindingsList(ISolmeRioNode owner) {
		// nothing to keep
	}

	/**
	 * Creates a list for a new owner that contains copies of the findings of the
	 * given list (in the same groups).
	 */
	public FindingsList(FindingsList other, ISolmeRioNode owner) {
		// The owner is ignored.
		this(owner);
		for (Finding finding : other) {
			// Each copy keeps the original's group as parent but is not added to that group's
			// findings list. The report therefore does not list it.
			add(new Finding(finding.getParent(), finding));
		}
	}
}
