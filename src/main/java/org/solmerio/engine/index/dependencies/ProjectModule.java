package org.solmerio.engine.index.dependencies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A module of the project (e.g. a build project file) with its source files and the modules it references. Types of
 * a file are visible to the files of the same and the referencing modules.
 */
public class ProjectModule implements Serializable, Comparable<ProjectModule> {

	private static final long serialVersionUID = 1L;

	/** The name of the module. */
	private final String name;

	/** Uniform paths of the source files. */
	private final ArrayList<String> sourceFiles;

	/** Names of the referenced modules. */
	private final ArrayList<String> moduleReferences;

	/** Constructor. */
	public ProjectModule(String name, Collection<String> sourceFiles, Collection<String> moduleReferences) {
		this.name = name;
		// Copies the given collections, so later changes to them do not reach this module. The
		// getters hand out these copies themselves.
		this.sourceFiles = new ArrayList<>(sourceFiles);
		this.moduleReferences = new ArrayList<>(moduleReferences);
	}

	/** Returns the uniform paths of the source files. */
	public List<String> getSourceFiles() {
		return sourceFiles;
	}

	/** Returns the names of the referenced modules. */
	public List<String> getModuleReferences() {
		return moduleReferences;
	}

	/** {@inheritDoc} Compares by name. */
	@Override
	public int compareTo(ProjectModule other) {
		// Orders by name only. Throws a NullPointerException if either name is null.
		return name.compareTo(other.name);
	}

	/** Returns the name. */
	@Override
	public String toString() {
		return name;
	}
}
