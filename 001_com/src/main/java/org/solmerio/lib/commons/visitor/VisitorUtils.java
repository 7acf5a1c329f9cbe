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

/** Traversal of trees and graphs given by a function that yields the children of a node. */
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
	public static <T> List<T> listAllDepthFirst(T root, Function<? super T, ? extends Collection<? extends T>> children) {
		List<T> result = new ArrayList<>();
		Set<T> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		Deque<T> stack = new ArrayDeque<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			T node = stack.pop();
			if (!visited.add(node)) {
				continue;
			}
			result.add(node);
			Collection<? extends T> nodeChildren = children.apply(node);
			if (nodeChildren != null) {
				List<T> reversed = new ArrayList<>(nodeChildren);
				Collections.reverse(reversed);
				for (T child : reversed) {
					if (!visited.contains(child)) {
						stack.push(child);
					}
				}
			}
		}
		return result;
	}

	/** Calls the visitor for every reachable node without children (leaves), in depth-first order. */
	public static <T> void visitLeaves(T root, Function<? super T, ? extends Collection<? extends T>> children,
			Consumer<? super T> visitor) {
		for (T node : listAllDepthFirst(root, children)) {
			Collection<? extends T> nodeChildren = children.apply(node);
			if (nodeChildren == null || nodeChildren.isEmpty()) {
				visitor.accept(node);
			}
		}
	}
}
