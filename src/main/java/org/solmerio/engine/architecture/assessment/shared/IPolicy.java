package org.solmerio.engine.architecture.assessment.shared;

import java.util.Set;

import org.solmerio.engine.architecture.scope.ComponentNode;

/** A rule for the dependencies from the types of one component to those of another. */
public interface IPolicy {

	/** Returns the component whose types depend. */
	ComponentNode getSource();

	/** Returns the component whose types are depended on. */
	ComponentNode getTarget();

	/** Returns the dependencies that are tolerated although the policy would deny them. */
	Set<TypeDependency> getToleratedDependencies();
}
