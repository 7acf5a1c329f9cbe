package com.melnevo.index.architecture;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.architecture.EStereotype;

/** A component of an {@link ArchitectureInfo}. */
public class ArchitectureComponentInfo {

	/** The name. */
	private String name;

	/** The position in the diagram. */
	private Point position;

	/** The size in the diagram. */
	private Dimension dimension;

	/** The stereotype. */
	private EStereotype stereotype = EStereotype.NONE;

	/** The comment. */
	private String comment;

	/** The code mappings as pairs of type ("include"/"exclude") and regex. */
	private List<String[]> codeMappings = new ArrayList<>();

	/** The sub components. */
	private List<ArchitectureComponentInfo> subComponents = new ArrayList<>();

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the position. */
	public Point getPosition() {
		return position;
	}

	/** Returns the size. */
	public Dimension getDimension() {
		return dimension;
	}

	/** Returns the stereotype. */
	public EStereotype getStereotype() {
		return stereotype;
	}

	/** Returns the comment. */
	public String getComment() {
		return comment;
	}

	/** Returns the code mappings as pairs of type and regex. */
	public List<String[]> getCodeMappings() {
		// Each entry has two elements: index 0 is the mapping type name and index 1 is the regex,
		// the positions read when components are created.
		return codeMappings;
	}

	/** Returns the sub components. */
	public List<ArchitectureComponentInfo> getSubComponents() {
		// The live list is returned, so callers read and change the same list that this object
		// holds.
		return subComponents;
	}
}
