package org.solmerio.engine.code_clones.detection;

import java.io.Serializable;

import org.solmerio.engine.code_clones.core.CloneDetectionException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;

/**
 * Provides the units of an element one after the other (e.g. a normalization). Providers are stored with the clone
 * index options, hence serializable.
 *
 * @param <ElementT>
 *            the type of the elements
 * @param <UnitT>
 *            the type of the units
 */
public interface IUnitProvider<ElementT, UnitT> extends Serializable {

	/** Prepares reading the units of the given element; resets the provider. */
	void init(ElementT root, ISolmeRioLogger logger) throws CloneDetectionException;

	/** Returns the unit at the given offset from the next one without consuming it, or null if there is none. */
	UnitT lookahead(int offset);

	/** Returns the next unit or null if all units have been read. */
	UnitT getNext();
}
