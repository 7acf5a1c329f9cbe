package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** The result of type tracking for an element: the variables visible at each entity. */
public interface ITypeResolution {

	/** Returns the lookup of the variables visible at the given entity. */
	ScopedTypeLookup getTypeLookup(ShallowEntity entity);
}
