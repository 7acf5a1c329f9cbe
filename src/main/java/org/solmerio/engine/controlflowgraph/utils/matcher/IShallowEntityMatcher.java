package org.solmerio.engine.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Decides whether a shallow entity is handled by a control flow rule. */
@FunctionalInterface
public interface IShallowEntityMatcher {

	/** Matcher that matches no entity at all. */
	IShallowEntityMatcher NULL_MATCHER = entity -> false;

	/** Returns whether the given entity is matched. */
	boolean matches(ShallowEntity entity);
}
