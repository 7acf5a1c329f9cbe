package org.solmerio.engine.code_clones.detection;

import java.util.Date;
import java.util.List;

import org.solmerio.engine.code_clones.core.CloneClass;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/** The result of a clone detection run: the clone classes found and the elements they are located in. */
public class CloneDetectionResultElement {

	/** Time of the detection. */
	private final Date systemDate;

	/** The elements containing the clones. */
	private final ITokenResource root;

	/** The clone classes. */
	private final List<CloneClass> cloneClasses;

	/** Constructor. */
	public CloneDetectionResultElement(Date systemDate, ITokenResource root, List<CloneClass> cloneClasses) {
		// The list is kept as passed, not copied, so getCloneClasses returns this same object.
		this.systemDate = systemDate;
		this.root = root;
		this.cloneClasses = cloneClasses;
	}

	/** Returns the clone classes. */
	public List<CloneClass> getCloneClasses() {
		return cloneClasses;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Null root or date print as "null" through string concatenation, but cloneClasses must
		// not be null.
		return cloneClasses.size() + " clone classes in " + root + " detected at " + systemDate;
	}
}
