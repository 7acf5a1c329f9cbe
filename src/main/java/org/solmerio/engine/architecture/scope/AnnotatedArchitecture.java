package org.solmerio.engine.architecture.scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.node.ISolmeRioNode;

/**
 * An architecture together with the types (or files) of an assessment scope mapped to its components. The scope is
 * a tree whose leaves are the types (or files), identified by their ids.
 */
public class AnnotatedArchitecture extends ArchitectureDefinition {

	/** The types matched by each component. */
	private final Map<ComponentNode, List<ISolmeRioNode>> matchedTypes = new HashMap<>();

	/** Warnings about types matched by several components, per component. */
	private final Map<ComponentNode, List<String>> overlapWarnings = new HashMap<>();

	/**
	 * Constructor; takes over the (already annotated) architecture and maps the scope's types to its components.
	 * Types in scope matched by no component are stored as orphans unless the architecture already has them.
	 */
	public AnnotatedArchitecture(ArchitectureDefinition architecture, ISolmeRioNode scope,
			Map<String, String> typeFileLookupMap) {
		// Takes over the components, policies, constraints and stored orphans of the given
		// architecture.
		super(architecture);
		setTypeFileLookupMap(typeFileLookupMap);
		List<String> orphans = new ArrayList<>();
		for (ISolmeRioNode type : getLeaves(scope)) {
			// Types outside the scope are neither matched nor orphans.
			if (!isInScope(type.getId())) {
				continue;
			}
			List<ComponentNode> components = getMatchingComponents(type.getId());
			if (components.isEmpty()) {
				orphans.add(type.getId());
			}
			for (ComponentNode component : components) {
				matchedTypes.computeIfAbsent(component, key -> new ArrayList<>()).add(type);
				// A type matched by n components gives each of them n - 1 warnings, one per other
				// component.
				for (ComponentNode other : components) {
					if (other != component) {
						overlapWarnings.computeIfAbsent(component, key -> new ArrayList<>())
								.add("Type " + type.getId() + " is also matched by component " + other.getName());
					}
				}
			}
		}
		// Orphans already stored, for example by ArchitectureAnnotater, are kept. An empty stored
		// list also counts as present.
		if (getValue(ORPHANS_KEY) == null) {
			Collections.sort(orphans);
			setValue(ORPHANS_KEY, orphans);
		}
	}

	/** Returns the leaves of the scope tree. */
	private static List<ISolmeRioNode> getLeaves(ISolmeRioNode node) {
		List<ISolmeRioNode> leaves = new ArrayList<>();
		// A scope without children is itself the only leaf.
		if (!node.hasChildren()) {
			leaves.add(node);
			return leaves;
		}
		for (ISolmeRioNode child : node.getChildren()) {
			leaves.addAll(getLeaves(child));
		}
		return leaves;
	}

	/** Returns the types (or files) matched by the component. */
	public List<ISolmeRioNode> getMatchedTypes(ComponentNode component) {
		// Unknown components get an empty list that cannot be modified.
		return matchedTypes.getOrDefault(component, Collections.emptyList());
	}

	/** Returns warnings about types of the component that other components match as well. */
	public List<String> getOverlapComponentsWarnings(ComponentNode component) {
		return overlapWarnings.getOrDefault(component, new ArrayList<>());
	}

	/** Returns all policies, sorted by the names of their source and target components. */
	public List<DependencyPolicy> getSortedPolicies() {
		// getAllPolicies builds a new list, so sorting it does not reorder the policies held by
		// the components.
		List<DependencyPolicy> policies = getAllPolicies();
		policies.sort(Comparator.comparing((DependencyPolicy policy) -> policy.getSource().getName())
				.thenComparing(policy -> policy.getTarget().getName()));
		return policies;
	}
}
