package org.solmerio.engine.core.core;

/**
 * Marker for objects whose annotated parameters are part of the parameters of a processor (see
 * {@link ASolmeRioParameterObject}).
 */
public interface ISolmeRioParameterObject {
	// marker interface
}
