package org.solmerio.lib.commons.serialization;

/**
 * Base class of all entities of a Java serialization stream that have a handle (classes, objects, strings, arrays
 * and enum constants). Each entity is registered in a {@link SerializedEntityPool} and identified by its handle
 * there; handles are never 0, which stands for null.
 */
public abstract class SerializedEntityBase {

	/** The handle of this entity in the pool. */
	private final int handle;

	/** The pool this entity belongs to. */
	private final SerializedEntityPool pool;

	/** Constructor; registers the entity in the pool. */
	protected SerializedEntityBase(SerializedEntityPool pool) {
		this.pool = pool;
		// Registration runs before subclass constructors set their fields, so handles follow
		// construction order, starting at 1.
		this.handle = pool.register(this);
	}

	/** Returns the handle of this entity in its pool. */
	public int getHandle() {
		return handle;
	}

	/** Returns the pool this entity belongs to. */
	public SerializedEntityPool getPool() {
		return pool;
	}
}
