package org.solmerio.lib.commons.clone;

/** Objects that can create a deep copy of themselves. */
public interface IDeepCloneable {

	/** Returns a deep copy of this object. */
	IDeepCloneable deepClone() throws DeepCloneException;
}
