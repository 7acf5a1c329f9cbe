package com.melnevo.index.architecture;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;

/** A dependency policy between two components of an {@link ArchitectureInfo}. */
public class ArchitecturePolicyInfo {

	/** Name of the source component. */
	private String source;

	/** Name of the target component. */
	private String target;

	/** The policy type. */
	private EPolicyType policyType;

	/** The points of the edge in the diagram. */
	private List<Point> points = new ArrayList<>();

	/** The tolerated type dependencies. */
	private List<ArchitectureAssessmentInfo.TypeDependencyInfo> toleratedDependencies = new ArrayList<>();

	/** Returns the name of the source component. */
	public String getSource() {
		// A name, not a reference; it is resolved against the built components when the definition
		// is created.
		return source;
	}

	/** Returns the name of the target component. */
	public String getTarget() {
		return target;
	}

	/** Returns the policy type. */
	public EPolicyType getPolicyType() {
		return policyType;
	}

	/** Returns the points of the edge. */
	public List<Point> getPoints() {
		// Only the layout of the diagram edge; it is passed to the policy unchanged.
		return points;
	}

	/** Returns the tolerated type dependencies. */
	public List<ArchitectureAssessmentInfo.TypeDependencyInfo> getToleratedDependencies() {
		// Each entry is copied into the policy as a TypeDependency with the same from and to.
		return toleratedDependencies;
	}
}
