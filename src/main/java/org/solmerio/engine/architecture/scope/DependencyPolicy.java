package org.solmerio.engine.architecture.scope;

import java.awt.Point;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.architecture.assessment.shared.IPolicy;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EPolicyType;

/**
 * A policy for the dependencies from one component to another, with the dependencies found during assessment and
 * their assessment.
 */
public class DependencyPolicy implements IPolicy {

	/** The source component. */
	private final ComponentNode source;

	/** The target component. */
	private final ComponentNode target;

	/** The policy type. */
	private final EPolicyType type;

	/** Bend points in the editor. */
	private final List<Point> points;

	/** Dependencies tolerated despite the policy. */
	private final Set<TypeDependency> toleratedDependencies = new LinkedHashSet<>();

	/** The dependencies found, with their assessment. */
	private final Map<TypeDependency, EAssessmentType> typeDependencies = new LinkedHashMap<>();

	/** Constructor. */
	public DependencyPolicy(ComponentNode source, ComponentNode target, EPolicyType type, List<Point> points) {
		this.source = source;
		this.target = target;
		this.type = type;
		this.points = points;
	}

	/** Adds a dependency that is tolerated. */
	public void addToleratedTypeDependency(TypeDependency dependency) {
		toleratedDependencies.add(dependency);
	}

	/** Registers the policy with its source component, making it part of the architecture. */
	public void registerWithComponents() {
		// Only the source learns of the policy; the target component keeps no reference to it.
		source.getOutgoingPolicies().add(this);
	}

	/** {@inheritDoc} */
	@Override
	public ComponentNode getSource() {
		return source;
	}

	/** {@inheritDoc} */
	@Override
	public ComponentNode getTarget() {
		return target;
	}

	/** {@inheritDoc} */
	@Override
	public Set<TypeDependency> getToleratedDependencies() {
		return toleratedDependencies;
	}

	/** Returns the policy type. */
	public EPolicyType getType() {
		return type;
	}

	/** Returns the bend points. */
	public List<Point> getPoints() {
		return points;
	}

	/** Returns the dependencies found for this policy. */
	public Set<TypeDependency> getTypeDependencies() {
		// A live view in insertion order, not a copy.
		return typeDependencies.keySet();
	}

	/**
	 * Records a dependency found between the components and assesses it: allowed dependencies are valid; denied
	 * ones are invalid unless tolerated (explicitly or by a tolerate policy); constraint violations are invalid.
	 */
	public void addTypeDependency(TypeDependency dependency, boolean violatesConstraint) {
		// Precedence is constraint violation, then toleration, then deny. Any other policy type
		// leaves the dependency valid. Example: in a DENY policy tolerating D, D is TOLERATED and
		// any other dependency is INVALID.
		EAssessmentType assessment = EAssessmentType.VALID;
		if (violatesConstraint) {
			assessment = EAssessmentType.INVALID;
		} else if (type == EPolicyType.TOLERATE || toleratedDependencies.contains(dependency)) {
			assessment = EAssessmentType.TOLERATED;
		} else if (type == EPolicyType.DENY) {
			assessment = EAssessmentType.INVALID;
		}
		// Adding the same dependency again replaces its earlier assessment.
		typeDependencies.put(dependency, assessment);
	}

	/** Returns the assessment of the recorded dependency (null if it was not recorded). */
	public EAssessmentType getAssessment(TypeDependency dependency) {
		return typeDependencies.get(dependency);
	}

	/**
	 * Returns the assessment of the policy: invalid if a dependency is invalid, tolerated if one is tolerated,
	 * unnecessary for tolerations without any dependency, else valid.
	 */
	public EAssessmentType getAssessment() {
		// The checks run from worst to best, so a single invalid dependency makes the whole policy
		// invalid. A DENY policy with no dependencies is VALID.
		if (typeDependencies.containsValue(EAssessmentType.INVALID)) {
			return EAssessmentType.INVALID;
		}
		if (typeDependencies.containsValue(EAssessmentType.TOLERATED)) {
			return EAssessmentType.TOLERATED;
		}
		if (type == EPolicyType.TOLERATE || !toleratedDependencies.isEmpty()) {
			return EAssessmentType.UNNECESSARY;
		}
		return EAssessmentType.VALID;
	}
}
