package org.solmerio.engine.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Matches entities by their {@link EShallowEntityType}. */
public class ShallowEntityTypeMatcher implements IShallowEntityMatcher {

	/** Matches all methods (and other function-like entities). */
	public static final ShallowEntityTypeMatcher METHOD_MATCHER = new ShallowEntityTypeMatcher(EShallowEntityType.METHOD);

	/** The matched type. */
	private final EShallowEntityType type;

	/** Constructor. */
	public ShallowEntityTypeMatcher(EShallowEntityType type) {
		this.type = type;
	}

	/** {@inheritDoc} */
	@Override
	public boolean matches(ShallowEntity entity) {
		// Only entities of exactly this type match. Enum constants are compared by identity.
		return entity.getType() == type;
	}
}
