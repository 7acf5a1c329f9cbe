package eu.galriro.check.framework.shallowparser.framework;

/**
 * Visitor for a tree of {@link ShallowEntity}s, see {@link ShallowEntity#traverse(java.util.List, IShallowEntityVisitor)}.
 */
@FunctionalInterface
public interface IShallowEntityVisitor {

	/** Called before the children of the entity are visited. Returns whether the children should be visited. */
	boolean visit(ShallowEntity entity);

	/** Called after the entity (and its children, if visited) has been handled. Does nothing by default. */
	default void endVisit(ShallowEntity entity) {
		// nothing to do by default
	}
}
