package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** An enum constant of a serialization stream. */
public class SerializedEnumObject extends SerializedEntityBase {

	/** The handle of the enum class. */
	private final int classHandle;

	/** The handle of the string holding the constant's name. */
	private final int nameHandle;

	/** Constructor. */
	public SerializedEnumObject(int classHandle, int nameHandle, SerializedEntityPool pool) {
		super(pool);
		this.classHandle = classHandle;
		// In a parsed pool the name string is registered before the constant, so nameHandle is
		// lower than the constant's own handle, though the constant's stream handle is lower than
		// the name's.
		this.nameHandle = nameHandle;
	}

	/** Returns the handle of the enum class. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the handle of the string holding the constant's name. */
	public int getNameHandle() {
		return nameHandle;
	}
}
