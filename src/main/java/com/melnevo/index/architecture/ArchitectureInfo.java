package com.melnevo.index.architecture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.commons.architecture.EFindingCreationType;

/** An architecture as serialized (JSON) by the architecture editor. */
public class ArchitectureInfo {

	/** The name of the architecture. */
	private String name;

	/** Whether the architecture maps files instead of types. */
	private boolean fileBased;

	/** Which findings are created. */
	private EFindingCreationType findingCreation;

	/** Pattern of the code included in the analysis. */
	private String scopeIncludePattern;

	/** Pattern of the code excluded from the analysis. */
	private String scopeExcludePattern;

	/** The constraints. */
	private List<Constraint> constraints = new ArrayList<>();

	/** The top level components. */
	private List<ArchitectureComponentInfo> components = new ArrayList<>();

	/** The policies between components. */
	private List<ArchitecturePolicyInfo> policies = new ArrayList<>();

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns whether the architecture maps files instead of types. */
	public boolean isFileBased() {
		// False means the architecture maps types; this flag decides whether it is built and
		// assessed on files or on types.
		return fileBased;
	}

	/** Returns which findings are created. */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/** Returns the pattern of the code included in the analysis. */
	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	/** Returns the pattern of the code excluded from the analysis. */
	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}

	/** Returns the constraints. */
	public Collection<Constraint> getConstraints() {
		// The live list is returned as a Collection and handed to the definition as it is.
		return constraints;
	}

	/** Returns the top level components. */
	public List<ArchitectureComponentInfo> getComponents() {
		// Only the top-level components; each sub component hangs below its parent.
		return components;
	}

	/** Returns the policies. */
	public List<ArchitecturePolicyInfo> getPolicies() {
		// Policies refer to components by name, so they can only be resolved after all components
		// have been built.
		return policies;
	}
}
