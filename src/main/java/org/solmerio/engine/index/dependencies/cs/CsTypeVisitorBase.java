package org.solmerio.engine.index.dependencies.cs;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

/**
 * Visitor of C# shallow entities keeping track of the namespace the visited entity is in and calling
 * {@link #visitType(ShallowEntity)} for each type.
 */
public abstract class CsTypeVisitorBase implements IShallowEntityVisitor {

	/** Subtypes of the type entities that are C# types. */
	protected static final Set<String> TYPE_SUBTYPES = Set.of("class", "interface", "struct", "enum", "record");

	/** Whether enclosing types are part of the namespace of nested types. */
	private final boolean includeEnclosingTypes;

	/** The enclosing namespaces (and types), innermost last. */
	private final Deque<ShallowEntity> enclosing = new ArrayDeque<>();

	/**
	 * Constructor.
	 *
	 * @param includeEnclosingTypes
	 *            if true, nested types are qualified with their enclosing types.
	 */
	protected CsTypeVisitorBase(boolean includeEnclosingTypes) {
		this.includeEnclosingTypes = includeEnclosingTypes;
	}

	/** {@inheritDoc} */
	@Override
	public boolean visit(ShallowEntity entity) {
		// visitType runs before the type is pushed, so getCurrentNamespace inside visitType gives
		// the names around the type and not the type's own name.
		if (entity.getType() == EShallowEntityType.TYPE) {
			visitType(entity);
		}
		if (entity.getType() == EShallowEntityType.MODULE
				|| (includeEnclosingTypes && entity.getType() == EShallowEntityType.TYPE)) {
			// Types are pushed only if enclosing types are included. This makes a nested type's
			// namespace read like "A.Outer" instead of "A".
			enclosing.addLast(entity);
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void endVisit(ShallowEntity entity) {
		// Only an entity pushed by visit is popped, and only when it is the innermost one. The end
		// of any other entity leaves the stack as it is.
		if (!enclosing.isEmpty() && enclosing.peekLast() == entity) {
			enclosing.removeLast();
		}
	}

	/** Called for each type entity. */
	protected abstract void visitType(ShallowEntity entity);

	/** Returns the current namespace (names of the enclosing entities joined by dots, empty if there is none). */
	protected String getCurrentNamespace() {
		String namespace = "";
		for (ShallowEntity entity : enclosing) {
			// Unnamed enclosing entities add no part. For example, enclosing entities "A", unnamed
			// and "B" give "A.B".
			if (entity.getName() != null) {
				namespace = toQualifiedName(namespace, entity.getName());
			}
		}
		return namespace;
	}

	/** Returns the name qualified with the namespace. */
	protected static String toQualifiedName(String namespace, String name) {
		// A null or empty namespace leaves the name unqualified.
		if (namespace == null || namespace.isEmpty()) {
			return name;
		}
		return namespace + "." + name;
	}
}
