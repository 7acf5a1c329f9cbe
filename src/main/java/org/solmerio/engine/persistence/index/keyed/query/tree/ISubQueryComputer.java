package org.solmerio.engine.persistence.index.keyed.query.tree;

/**
 * Keeps state of a sub query over the history of objects; informed of each state of an object in chronological
 * order.
 */
public interface ISubQueryComputer<T> {

	/** Updates the state for the object as of the timestamp. */
	void updateState(T object, long timestamp);
}
