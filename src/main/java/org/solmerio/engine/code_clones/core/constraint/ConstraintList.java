package org.solmerio.engine.code_clones.core.constraint;

import java.util.ArrayList;

import org.solmerio.engine.code_clones.core.CloneClass;
import org.solmerio.engine.core.core.SolmeRioException;

/** A list of clone class constraints that must all be satisfied. */
public class ConstraintList extends ArrayList<ICloneClassConstraint> {

	/** Version. */
	private static final long serialVersionUID = 1;

	/** Returns whether the clone class satisfies all constraints (true for an empty list). */
	public boolean allSatisfied(CloneClass cloneClass) throws SolmeRioException {
		// Evaluation stops at the first unsatisfied constraint, so later ones are not called. An
		// empty list accepts every clone class.
		for (ICloneClassConstraint constraint : this) {
			if (!constraint.isSatisfied(cloneClass)) {
				return false;
			}
		}
		return true;
	}
}
