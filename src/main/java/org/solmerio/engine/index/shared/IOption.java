package org.solmerio.engine.index.shared;

import java.io.Serializable;

/**
 * An option stored in an option index. The public fields of implementing
 * classes are the option's settings.
 */
public interface IOption extends Serializable {

	/** Validates the option. Returns an error message or null if valid. */
	String validate();
}
