package org.solmerio.lib.commons.visitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Traversal of trees and graphs given by a function that yields the children
 * of a node. The children function may be declared on a supertype of the
 * node type (e.g. an interface method reference); all reachable nodes are
 * expected to be of the root's node type.
 */
public final class VisitorUtils {

	/** No instances. */
	private VisitorUtils() {
		// utility class
	}

	/**
	 * Returns all nodes reachable from the root in depth-first pre-order,
	 * children in the order given. Each node is listed once, so cyclic graphs
	 * are fine. A <code>null</code> children collection means no children.
	 */
	public static <T> List<T> listAllDepthFirst(T root, Function<? super T, ? extends Collection<?>> children) {
		List<T> result = new ArrayList<>();
		// Nodes are compared by identity, so two distinct nodes that are equal() are both listed,
		// and equals/hashCode of the node type are never called.
		Set<T> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		Deque<T> stack = new ArrayDeque<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			T node = stack.pop();
			if (!visited.add(node)) {
				continue;
			}
			result.add(node);
			List<T> nodeChildren = getChildren(node, children);
			// Children are pushed in reverse so the first child is popped first, which keeps
			// pre-order in the given child order.
			Collections.reverse(nodeChildren);
			for (T child : nodeChildren) {
				// This only saves pushes. A node can still sit on the stack twice before it is
				// visited, which the add() check above catches.
				if (!visited.contains(child)) {
					stack.push(child);
				}
			}
		}
		return result;
	}

	/** Calls the visitor for every reachable node without children (leaves), in depth-first order. */
	public static <T> void visitLeaves(T root, Function<? super T, ? extends Collection<?>> children,
			Consumer<? super T> visitor) {
		for (T node : listAllDepthFirst(root, children)) {
			// The children function is called a second time for every listed node.
			if (getChildren(node, children).isEmpty()) {
				visitor.accept(node);
			}
		}
	}

	/** Returns a modifiable list of the children of the node (empty for <code>null</code>). */
	@SuppressWarnings("unchecked")
	private static <T> List<T> getChildren(T node, Function<? super T, ? extends Collection<?>> children) {
		Collection<?> nodeChildren = children.apply(node);
		if (nodeChildren == null) {
			return new ArrayList<>();
		}
		// Unchecked cast: a child of another type is not detected here but fails with a
		// ClassCastException when the caller uses it as T.
		return new ArrayList<>((Collection<T>) nodeChildren);
	}
}
