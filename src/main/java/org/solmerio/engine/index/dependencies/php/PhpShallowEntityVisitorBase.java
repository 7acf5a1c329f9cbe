package org.solmerio.engine.index.dependencies.php;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Visitor of PHP shallow entities keeping track of the current namespace (set by namespace declarations, either as
 * module entities or as namespace statements).
 */
public abstract class PhpShallowEntityVisitorBase implements IShallowEntityVisitor {

	/** Subtype of namespace statements. */
	private static final String NAMESPACE_SUBTYPE = "namespace";

	/** The current namespace (empty for the global namespace). */
	private String currentNamespace = "";

	/** {@inheritDoc} Records namespace declarations and visits all children. */
	@Override
	public boolean visit(ShallowEntity entity) {
		// A named module or namespace statement sets the namespace for every entity visited
		// afterwards, until the next declaration. An unnamed declaration keeps the previous
		// namespace.
		if (entity.getName() != null && (entity.getType() == EShallowEntityType.MODULE
				|| (entity.getType() == EShallowEntityType.META && NAMESPACE_SUBTYPE.equals(entity.getSubtype())))) {
			currentNamespace = entity.getName();
		}
		// Returning true visits children, so entities nested in a namespace module are reached.
		return true;
	}

	/** Returns the current namespace. */
	protected String getCurrentNamespace() {
		return currentNamespace;
	}

	/** Returns the name qualified with the current namespace. */
	protected String getQualifiedName(String name) {
		// In the global namespace the name is returned without its leading backslash. Otherwise
		// "App" and "User" give "App\User".
		return PhpDependencyAnalysisUtils.toQualifiedName(currentNamespace, name);
	}
}
