package org.solmerio.engine.commons.findings;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * One element of a statement path of a finding. Each element knows the
 * indices of its predecessors within the path, so the path may form a graph.
 */
public class StatementPathElement implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Indices of the predecessor elements within the path. */
	private final HashSet<Integer> predecessorIndices;

	/** The location of the statement. */
	private ElementLocation location;

	/** Description of the statement's role in the path. */
	private final String description;

	/** Constructor. */
	public StatementPathElement(Set<Integer> predecessorIndices, ElementLocation location, String description) {
		// The caller's set is copied, so later changes to it do not reach this element. The field
		// stays a serializable HashSet whatever set type is passed.
		this.predecessorIndices = new HashSet<>(predecessorIndices);
		this.location = location;
		this.description = description;
	}

	/** Returns the location. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Sets the location. */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Registers the element with the given index in the path as a predecessor. */
	public void addPredecessorPathElement(int predecessorIndex) {
		// Adding an index that is already present has no effect. The index is not checked against
		// the length of the path.
		predecessorIndices.add(predecessorIndex);
	}
}
