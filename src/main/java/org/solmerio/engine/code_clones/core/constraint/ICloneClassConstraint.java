package org.solmerio.engine.code_clones.core.constraint;

import org.solmerio.engine.code_clones.core.CloneClass;
import org.solmerio.engine.core.core.SolmeRioException;

/** A condition a clone class must satisfy to be reported. */
public interface ICloneClassConstraint {

	/** Returns whether the clone class satisfies the constraint. */
	boolean isSatisfied(CloneClass cloneClass) throws SolmeRioException;
}
