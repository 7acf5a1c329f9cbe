package org.solmerio.engine.index.dependencies.php;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the qualified names of the PHP types declared.
 */
public class TypeExtractingPhpShallowEntityVisitor extends PhpShallowEntityVisitorBase {

	/** The types found. */
	private final List<String> types = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public boolean visit(ShallowEntity entity) {
		// Delegates to the base class before recording the type; the name is qualified with
		// getQualifiedName of that base.
		super.visit(entity);
		// Entities with a null name are skipped.
		if (entity.getType() == EShallowEntityType.TYPE && entity.getName() != null) {
			types.add(getQualifiedName(entity.getName()));
		}
		return true;
	}

	/** Returns the qualified names of the types found. */
	public List<String> getTypes() {
		// Returns the live list, not a copy, so further visits keep appending to it.
		return types;
	}
}
