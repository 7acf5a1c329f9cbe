package org.solmerio.engine.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;

/** Matches an entity if any of the given matchers matches it. */
public class ShallowEntityOrMatcher implements IShallowEntityMatcher {

	/** The alternatives, tried in order. */
	private final List<IShallowEntityMatcher> matchers;

	/** Constructor. */
	public ShallowEntityOrMatcher(IShallowEntityMatcher... matchers) {
		// Arrays.asList wraps the given array without copying it.
		this.matchers = Arrays.asList(matchers);
	}

	/** {@inheritDoc} */
	@Override
	public boolean matches(ShallowEntity entity) {
		// Stops at the first matching alternative. With no matchers, no entity ever matches.
		return matchers.stream().anyMatch(matcher -> matcher.matches(entity));
	}
}
