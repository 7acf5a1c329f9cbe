/*
 * Turns an annotated architecture into the serializable ArchitectureAssessmentInfo. It walks the
 * component tree recursively, then appends the dependency policies. The annotated architecture
 * itself is the root component, so its name, layout, matched types and overlap warnings form the
 * top node of the tree. Type IDs in the component maps and in the type dependencies are paired
 * with uniform paths that getUniformPathForKey resolves on the same architecture.
 */
package com.melnevo.index.architecture;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.AnnotatedArchitecture;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.node.ISolmeRioNode;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Conversion of SolmeRio architecture assessment objects to the JS-serializable
 * classes in ArchitectureAssessmentInfo
 */
public class ArchitectureAssessmentInfoUtils {

	/** Convert {@link AnnotatedArchitecture} to {@link ArchitectureAssessmentInfo} */
	public static ArchitectureAssessmentInfo convertToAssessmentInfo(
			AnnotatedArchitecture annotatedArchitecture, ILogger logger) {
		// Orphans are read as a string list stored under the "orphans" key of the annotated
		// architecture node.
		List<String> orphans = NodeUtils.getStringList(annotatedArchitecture, "orphans");
		ArchitectureAssessmentInfo architectureAssessment = new ArchitectureAssessmentInfo(
				convertArchitecture(annotatedArchitecture, logger), orphans,
				annotatedArchitecture.isFileBased(), annotatedArchitecture.getFindingCreation());
		// Policies are attached only after the info object exists, because addPolicy adds to it;
		// by then the component tree is complete.
		addDependencyPolicies(architectureAssessment, annotatedArchitecture, logger);
		return architectureAssessment;
	}

	/** Convert a {@link AnnotatedArchitecture} to its JS-format component tree */
	private static ArchitectureAssessmentInfo.ArchitectureComponentInfo convertArchitecture(
			AnnotatedArchitecture annotatedArchitecture, ILogger logger) {
		// The architecture is passed both as the component to convert and as the context that
		// answers matched-type and overlap queries.
		return convertComponent(annotatedArchitecture, annotatedArchitecture, logger);
	}

	private static ArchitectureAssessmentInfo.ArchitectureComponentInfo convertComponent(ComponentNode component,
			AnnotatedArchitecture annotatedArchitecture, ILogger logger) {
		ArchitectureAssessmentInfo.ArchitectureComponentInfo result = new ArchitectureAssessmentInfo.ArchitectureComponentInfo(
				component.getName(), component.getPosition(), component.getDimension(),
				getMatchedTypes(component, annotatedArchitecture, logger), component.getStereotype(),
				annotatedArchitecture.getOverlapComponentsWarnings(component));
		// Children are converted depth-first and added in the order getChildren returns them, so
		// sibling order is kept; a leaf yields a node with no sub-components.
		if (component.hasChildren()) {
			for (ComponentNode child : component.getChildren()) {
				result.addSubComponent(convertComponent(child, annotatedArchitecture, logger));
			}
		}
		return result;
	}

	/**
	 * Get a map from all types matched by the component (in ID and
	 * readable-path format)
	 */
	private static Map<String, String> getMatchedTypes(ComponentNode component,
			AnnotatedArchitecture annotatedArchitecture, ILogger logger) {
		// Keys are type IDs and values are their uniform paths; Collectors.toMap throws
		// IllegalStateException if two matched types share an ID. A component that matches no
		// types gets an empty map.
		return annotatedArchitecture.getMatchedTypes(component).stream().collect(
				Collectors.toMap(ISolmeRioNode::getId,
						type -> annotatedArchitecture.getUniformPathForKey(type.getId(), logger)));
	}

	private static void addDependencyPolicies(ArchitectureAssessmentInfo architectureAssessment,
			AnnotatedArchitecture annotatedArchitecture, ILogger logger) {
		// Policies keep the order of getSortedPolicies; each is identified by the names of its
		// source and target components rather than by node references.
		for (DependencyPolicy policy : annotatedArchitecture.getSortedPolicies()) {
			String sourceComponent = policy.getSource().getName();
			String targetComponent = policy.getTarget().getName();
			ArchitectureAssessmentInfo.DependencyPolicyInfo dependencyPolicy = new ArchitectureAssessmentInfo.DependencyPolicyInfo(
					sourceComponent, targetComponent, policy.getType(), policy.getAssessment(), policy.getPoints());

			Set<TypeDependency> typeDependencies = policy.getTypeDependencies();
			for (TypeDependency typeDependency : typeDependencies) {
				// Each type dependency keeps its raw source and target keys next to their resolved
				// uniform paths.
				ArchitectureAssessmentInfo.TypeDependencyInfo typeDependencyInfo = new ArchitectureAssessmentInfo.TypeDependencyInfo(
						typeDependency.getSource(), typeDependency.getTarget(),
						annotatedArchitecture.getUniformPathForKey(typeDependency.getSource(), logger),
						annotatedArchitecture.getUniformPathForKey(typeDependency.getTarget(), logger));
				dependencyPolicy.addDependency(typeDependencyInfo);
			}

			architectureAssessment.addPolicy(dependencyPolicy);
		}
	}

}
