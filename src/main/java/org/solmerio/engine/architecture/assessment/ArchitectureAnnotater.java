package org.solmerio.engine.architecture.assessment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.FindingCategory;
import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.FindingReport;

/**
 * Assesses the dependencies of a dependency report against an architecture. The report holds one finding per type
 * (or file): its message is the name, its value {@value #DEPENDENCIES_KEY} the names it depends on. Each dependency
 * between different components is recorded at the policy governing it (the most specific one between the components
 * or their parents); dependencies without a policy are denied unless the target is public. Types in scope matched by
 * no component are stored as orphans.
 */
public class ArchitectureAnnotater {

	/** Key of the dependencies at the findings of the report. */
	public static final String DEPENDENCIES_KEY = "dependencies";

	/** The architecture. */
	private final ArchitectureDefinition architecture;

	/** The dependency report. */
	private final FindingReport report;

	/** Constructor. */
	public ArchitectureAnnotater(ArchitectureDefinition architecture, FindingReport report) {
		this.architecture = architecture;
		this.report = report;
	}

	/** Annotates the architecture's policies with the assessed dependencies and the architecture with orphans. */
	public void annotateArchitectureWithResult() {
		// A sorted set, so types reported in several findings appear once and the stored list is
		// alphabetical.
		TreeSet<String> orphans = new TreeSet<>();
		for (FindingCategory category : report.getCategories()) {
			for (FindingGroup group : category.getGroups()) {
				for (Finding finding : group.getFindings()) {
					String source = finding.getMessage();
					// Out-of-scope sources are neither orphans nor assessed.
					if (!architecture.isInScope(source)) {
						continue;
					}
					if (architecture.getMatchingComponents(source).isEmpty()) {
						// An orphan still reaches assess, which then returns because the source
						// matches no component.
						orphans.add(source);
					}
					Object targets = finding.getValue(DEPENDENCIES_KEY);
					// A missing or non-collection value means the type has no dependencies to
					// assess.
					if (targets instanceof Collection) {
						for (Object target : (Collection<?>) targets) {
							assess(source, target.toString());
						}
					}
				}
			}
		}
		// Replaces any orphans stored before. AnnotatedArchitecture only computes orphans when
		// none are stored here.
		architecture.setValue(ArchitectureDefinition.ORPHANS_KEY, new ArrayList<>(orphans));
	}

	/** Assesses a single dependency. */
	private void assess(String source, String target) {
		// Self dependencies and out-of-scope targets are never recorded.
		if (source.equals(target) || !architecture.isInScope(target)) {
			return;
		}
		List<ComponentNode> sourceComponents = architecture.getMatchingComponents(source);
		List<ComponentNode> targetComponents = architecture.getMatchingComponents(target);
		if (sourceComponents.isEmpty() || targetComponents.isEmpty()) {
			return;
		}
		// When components overlap, only the first match is used for the dependency.
		ComponentNode sourceComponent = sourceComponents.get(0);
		ComponentNode targetComponent = targetComponents.get(0);
		// A dependency inside one component, or between a component and one of its ancestors or
		// descendants, needs no policy.
		if (isAncestorOrSelf(sourceComponent, targetComponent) || isAncestorOrSelf(targetComponent, sourceComponent)) {
			return;
		}
		DependencyPolicy policy = findPolicy(sourceComponent, targetComponent);
		if (policy == null) {
			if (isPubliclyVisible(targetComponent, sourceComponent)) {
				return;
			}
			// An implicit DENY policy is created and registered. findPolicy then finds it for
			// later dependencies between the same two components, so it is created only once.
			policy = new DependencyPolicy(sourceComponent, targetComponent, EPolicyType.DENY, new ArrayList<>());
			policy.registerWithComponents();
		}
		boolean violatesConstraint = false;
		for (Constraint constraint : architecture.getConstraints()) {
			// Uses |= instead of stopping early, so every constraint is evaluated.
			violatesConstraint |= constraint.isViolatedBy(source, target);
		}
		policy.addTypeDependency(new TypeDependency(source, target), violatesConstraint);
	}

	/** Returns the most specific policy from the source (or a parent) to the target (or a parent), or null. */
	private static DependencyPolicy findPolicy(ComponentNode source, ComponentNode target) {
		// The source chain is the outer loop. The source's own policies are therefore tried
		// against all target ancestors before any parent of the source is tried.
		for (ComponentNode from = source; from != null; from = from.getParent()) {
			for (ComponentNode to = target; to != null; to = to.getParent()) {
				for (DependencyPolicy policy : from.getOutgoingPolicies()) {
					// Components are compared by identity, not by name.
					if (policy.getTarget() == to) {
						return policy;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns whether the target may be used without a policy: it (or a parent) is public, or it is public within
	 * its parent component and the source lies in that parent as well.
	 */
	private static boolean isPubliclyVisible(ComponentNode target, ComponentNode source) {
		for (ComponentNode node = target; node != null; node = node.getParent()) {
			// COMPONENT_PUBLIC only opens the node to sources inside its parent. PUBLIC on the
			// node or on any ancestor opens it to everyone.
			if (node.getStereotype() == EStereotype.PUBLIC || (node.getStereotype() == EStereotype.COMPONENT_PUBLIC
					&& node.getParent() != null && isAncestorOrSelf(node.getParent(), source))) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the ancestor is the node or one of its parents. */
	private static boolean isAncestorOrSelf(ComponentNode ancestor, ComponentNode node) {
		// The node counts as its own ancestor.
		for (ComponentNode current = node; current != null; current = current.getParent()) {
			if (current == ancestor) {
				return true;
			}
		}
		return false;
	}
}
