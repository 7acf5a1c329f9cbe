package org.solmerio.engine.index.shared;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class encapsulates all necessary information for visualizing an
 * architecture (mockup) assessment.
 */
public class ArchitectureAssessmentInfo implements Serializable {

	/** Version number for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * an architecture component description containing its name, its area,
	 * entity name mappings, and all contained sub architecture components. Note
	 * that a component does not contain information about the dependency
	 * policies that apply to it.
	 */
	public static class ArchitectureComponentInfo implements Serializable {

		/** Version number for serialization. */
		private static final long serialVersionUID = 1L;

		/** The component's name. */
		private final String name;

		/** The position of the component. */
		private final Point position;

		/** The dimension of the component. */
		private final Dimension dimension;

		/** The code entities mapped to the component by Class or Namespace. */
		private final Map<String, String> matchedTypes;

		/**
		 * All code mappings for the component. This is only set for leaf
		 * components.
		 */
		private List<String[]> codeMappings;

		/**
		 * An optional comment for this component. This is only set for leaf
		 * components.
		 */
		private String comment;

		/** The component's stereotype. */
		private final EStereotype stereotype;

		/**
		 * The contained all sub components.
		 */
		private final List<ArchitectureComponentInfo> subComponents = new ArrayList<>();

		/** Warnings about other components overlapping with this component. */
		private final List<String> overlapWarnings;

		/** Constructor. */
		public ArchitectureComponentInfo(String name, Point position,
				Dimension dimension, Map<String, String> matchedTypes,
				EStereotype stereotype, List<String> overlapWarnings) {

			// Position, dimension and overlap warnings are kept by reference. Only matchedTypes is
			// copied.
			this.name = name;
			this.position = position;
			this.dimension = dimension;
			// Copied so that later changes to the caller's map do not affect this component.
			this.matchedTypes = new HashMap<>(matchedTypes);
			this.stereotype = stereotype;
			this.overlapWarnings = overlapWarnings;
		}

		/** Adds a sub component. */
		public void addSubComponent(ArchitectureComponentInfo subComponent) {
			// Children are appended without a duplicate check, so adding the same component twice
			// lists it twice.
			subComponents.add(subComponent);
		}

		/**
		 * Sets this component's {@link #codeMappings}. This must only be set
		 * for leaf components.
		 */
		public void setCodeMappings(List<String[]> codeMappings) {
			// Stored by reference. Per the field contract, only leaf components carry code
			// mappings.
			this.codeMappings = codeMappings;
		}

		/** Sets this component's {@link #comment}. */
		public void setComment(String comment) {
			this.comment = comment;
		}

		/** Returns all sub components. */
		public List<ArchitectureComponentInfo> getSubComponents() {
			// Returns the live list, so changes through it alter this component's tree.
			return subComponents;
		}

		/** Returns the component's name. */
		public String getName() {
			return name;
		}

		/**
		 * Returns the code entities mapped to the component by Class or
		 * Namespace.
		 */
		public Map<String, String> getMatchedTypes() {
			// Returns the live copy held by this component, so changes through it are visible
			// here.
			return matchedTypes;
		}
	}

	/**
	 * A coded dependency policy with information about its source and target
	 * component names, its policy and assessment type and a collection of
	 * type-level dependencies that have to be considered according to this
	 * policy.
	 */
	public static class DependencyPolicyInfo implements Serializable {

		/** Version number for serialization. */
		private static final long serialVersionUID = 1L;

		/** Source and target component names of this dependency policy. */
		private final String from, to;

		/** The points where policy lines have bendpoints. */
		private final List<Point> points;

		/** The policy type. */
		private final EPolicyType policyType;

		/** The policy assessment type. */
		private final EAssessmentType assessmentType;

		/**
		 * Collection of dependencies.
		 */
		private final List<TypeDependencyInfo> dependencies = new ArrayList<>();

		/**
		 * Collection of tolerated outbound dependencies.
		 */
		private final Collection<TypeDependencyInfo> toleratedDependencies = new ArrayList<>();

		/** Constructor */
		public DependencyPolicyInfo(String from, String to,
				EPolicyType policyType, EAssessmentType assessmentType,
				List<Point> points) {

			this.from = from;
			this.to = to;
			this.policyType = policyType;
			this.assessmentType = assessmentType;
			// The bendpoint list is kept by reference, not copied.
			this.points = points;
		}

		/** Adds a single dependency to the collection. */
		public void addDependency(TypeDependencyInfo dependency) {
			dependencies.add(dependency);
		}

		/** Returns assessment type of this policy. */
		public EAssessmentType getAssessmentType() {
			return assessmentType;
		}

		/** Returns policy type of this policy. */
		public EPolicyType getPolicyType() {
			return policyType;
		}

		/** Returns name of source component. */
		public String getFrom() {
			return from;
		}

		/** Returns name of target component. */
		public String getTo() {
			return to;
		}

		/** Adds tolerated outbound dependency */
		public void addToleratedDependency(TypeDependencyInfo dependency) {
			// Tolerated dependencies are kept apart from those returned by getDependencies and are
			// not included there.
			toleratedDependencies.add(dependency);
		}

		/** Returns all type-level dependencies to be considered. */
		public List<TypeDependencyInfo> getDependencies() {
			// Callers cannot modify the result. New dependencies must go through addDependency.
			return CollectionUtils.asUnmodifiable(dependencies);
		}
	}

	/**
	 * A type-level dependency between two entities.
	 */
	public static class TypeDependencyInfo implements Serializable {

		/** Version number for serialization. */
		private static final long serialVersionUID = 1L;

		/** The source and target entity identifiers. */
		private final String from, to;
		/** The paths of the source and target entity file */
		private final String fromPath, toPath;

		/** Constructor */
		public TypeDependencyInfo(String from, String to, String fromPath, String toPath) {
			this.from = from;
			this.to = to;
			// A null path falls back to the entity identifier. For example, ("a.B", "c.D", null,
			// "c/D.java") gives fromPath "a.B".
			this.fromPath = fromPath != null ? fromPath : from;
			this.toPath = toPath != null ? toPath : to;
		}

		/** Returns target entity. */
		public String getTo() {
			return to;
		}

		/** Returns source entity. */
		public String getFrom() {
			return from;
		}

	}

	/**
	 * A coded constraint with its source and target pattern.
	 */
	public static class ArchitectureConstraintInfo implements Serializable {

		/** Version number for serialization. */
		private static final long serialVersionUID = 1L;

		/** Source and target pattern of this coded constraint. */
		private final String sourcePattern, targetPattern;

		/** Constructor */
		public ArchitectureConstraintInfo(String sourcePattern,
				String targetPattern) {
			// This class does not override equals or hashCode, so instances compare by identity.
			this.sourcePattern = sourcePattern;
			this.targetPattern = targetPattern;
		}
	}

	/** Root component for a tree of nested architecture components. */
	private final ArchitectureComponentInfo root;

	/** The orphan nodes that were found. */
	private final ArrayList<String> orphans;

	/** Stores all dependency policies. */
	private final ArrayList<DependencyPolicyInfo> policies = new ArrayList<>();

	/** Stores whether scope is on file or class level. */
	private final boolean fileBased;

	/**
	 * Whether findings are created for all violations or only the ones defined
	 * in the architecture.
	 */
	private EFindingCreationType findingCreation = EFindingCreationType.VIOLATIONS_ORPHANS;

	/** The include pattern for the scope. */
	private String scopeIncludePattern = "";

	/** The exclude pattern for the scope. */
	private String scopeExcludePattern = "";

	/** A set of coded constraints. */
	private Set<ArchitectureConstraintInfo> constraints = new HashSet<>();

	/** Constructor */
	public ArchitectureAssessmentInfo(ArchitectureComponentInfo root,
			Collection<String> orphans, boolean fileBased,
			EFindingCreationType findingCreation) {
		this.root = root;
		// Copied, so the caller may change its collection afterwards.
		this.orphans = new ArrayList<>(orphans);
		this.fileBased = fileBased;
		// The only constructor always replaces the field's initial VIOLATIONS_ORPHANS. Passing
		// null leaves it null.
		this.findingCreation = findingCreation;
	}

	/** Adds a dependency policy to the architecture description. */
	public void addPolicy(DependencyPolicyInfo policy) {
		policies.add(policy);
	}

	/** Adds a constraint to the architecture description. */
	public void addConstraint(ArchitectureConstraintInfo constraint) {
		// The set compares constraints by identity, so two constraints with equal patterns are
		// both kept.
		this.constraints.add(constraint);
	}

	/** Returns the number of orphans. */
	public int orphanCount() {
		return orphans.size();
	}

	/** Returns all available policies. */
	public List<DependencyPolicyInfo> getPolicies() {
		// Read-only for callers. Policies are added only through addPolicy.
		return CollectionUtils.asUnmodifiable(policies);
	}

	/** Returns the root component. */
	public ArchitectureComponentInfo getRoot() {
		return root;
	}

	/** Sets the include pattern for this scope. */
	public void setIncludeScopePattern(String scopeIncludePattern) {
		// Both scope patterns stay empty strings until set.
		this.scopeIncludePattern = scopeIncludePattern;
	}

	/** Sets the exclude pattern for this scope. */
	public void setExcludeScopePattern(String scopeExcludePattern) {
		this.scopeExcludePattern = scopeExcludePattern;
	}

	/**
	 * Indicates whether scope is on file or class level.
	 */
	public boolean isFileBased() {
		return fileBased;
	}

	/** Returns whether findings are created for all violations or only the ones defined in the architecture. */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}
}
