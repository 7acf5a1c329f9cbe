package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * An architecture: the root of the component tree, with the architecture-wide settings (file or type based, finding
 * creation, assessed scope) and constraints. Policies are kept at their source components.
 */
public class ArchitectureDefinition extends ComponentNode {

	/** Key of the list of types (or files) not matched by any component. */
	public static final String ORPHANS_KEY = "orphans";

	/** Whether files (instead of types) are mapped to components. */
	private final boolean fileBased;

	/** Which findings are created. */
	private final EFindingCreationType findingCreation;

	/** Regex of the assessed types (null or empty for all). */
	private final String scopeIncludePattern;

	/** Regex of types not assessed (null or empty for none). */
	private final String scopeExcludePattern;

	/** The constraints. */
	private final List<Constraint> constraints;

	/** Maps types to the files they are declared in (empty until set). */
	private Map<String, String> typeFileLookupMap = Collections.emptyMap();

	/** Constructor. */
	public ArchitectureDefinition(String name, boolean fileBased, EFindingCreationType findingCreation,
			String scopeIncludePattern, String scopeExcludePattern) {
		// The root has position and size zero and no stereotype.
		super(name, new Point(0, 0), new Dimension(0, 0), EStereotype.NONE);
		this.fileBased = fileBased;
		this.findingCreation = findingCreation;
		this.scopeIncludePattern = scopeIncludePattern;
		this.scopeExcludePattern = scopeExcludePattern;
		this.constraints = new ArrayList<>();
	}

	/**
	 * Creates an architecture that takes over the components, policies, constraints and orphans of the given one (the
	 * components are moved, so the given architecture should no longer be used).
	 */
	protected ArchitectureDefinition(ArchitectureDefinition other) {
		this(other.getName(), other.fileBased, other.findingCreation, other.scopeIncludePattern,
				other.scopeExcludePattern);
		constraints.addAll(other.constraints);
		for (ComponentNode child : other.getChildren()) {
			addChild(child);
		}
		getOutgoingPolicies().addAll(other.getOutgoingPolicies());
		// The lookup map is shared with the given architecture, not copied.
		typeFileLookupMap = other.typeFileLookupMap;
		// Carries over the orphans so that AnnotatedArchitecture does not recompute them.
		setValue(ORPHANS_KEY, other.getValue(ORPHANS_KEY));
	}

	/** Returns whether files (instead of types) are mapped. */
	public boolean isFileBased() {
		return fileBased;
	}

	/** Returns which findings are created. */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/** Returns the regex of the assessed types. */
	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	/** Returns the regex of the types not assessed. */
	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}

	/** Adds constraints. */
	public void addConstraints(Collection<Constraint> newConstraints) {
		constraints.addAll(newConstraints);
	}

	/** Returns the constraints. */
	public List<Constraint> getConstraints() {
		return constraints;
	}

	/** Returns the component of the given name (this architecture for its own name) or null. */
	public ComponentNode getComponentByName(String name) {
		// Depth first, starting with this architecture, so with duplicate names the first
		// component in that order is returned.
		for (ComponentNode component : getAllComponents(this)) {
			if (component.getName().equals(name)) {
				return component;
			}
		}
		return null;
	}

	/** Returns the policies of all components. */
	public List<DependencyPolicy> getAllPolicies() {
		List<DependencyPolicy> policies = new ArrayList<>();
		for (ComponentNode component : getAllComponents(this)) {
			policies.addAll(component.getOutgoingPolicies());
		}
		return policies;
	}

	/** Sets the map from types to the files declaring them. */
	public void setTypeFileLookupMap(Map<String, String> typeFileLookupMap) {
		this.typeFileLookupMap = typeFileLookupMap;
	}

	/**
	 * Returns the uniform path for a type (or file) key: the key itself for file based architectures, else the file
	 * declaring the type; the key if that is unknown.
	 */
	public String getUniformPathForKey(String key, ILogger logger) {
		if (fileBased) {
			return key;
		}
		// Type based architectures need the lookup map. Until it is set the map is empty, and
		// every key is returned unchanged.
		String path = typeFileLookupMap.get(key);
		if (path == null) {
			logger.debug("No file known for type " + key);
			return key;
		}
		return path;
	}

	/** Returns whether the type (or file) is in the assessed scope. */
	public boolean isInScope(String typeName) {
		// String.matches must match the whole name. With include "com\\.foo\\..*", "com.foo.Bar"
		// is in scope, but a pattern "foo" never matches it. An invalid regex throws
		// PatternSyntaxException on each call.
		return (isEmpty(scopeIncludePattern) || typeName.matches(scopeIncludePattern))
				&& (isEmpty(scopeExcludePattern) || !typeName.matches(scopeExcludePattern));
	}

	/**
	 * Returns the most specific components the type (or file) belongs to: matching components without a matching
	 * sub component. More than one means the components overlap.
	 */
	public List<ComponentNode> getMatchingComponents(String typeName) {
		List<ComponentNode> result = new ArrayList<>();
		collectMatchingComponents(this, typeName, result);
		return result;
	}

	/** Adds the most specific matching components below (and including) the component; returns if any matched. */
	private static boolean collectMatchingComponents(ComponentNode component, String typeName,
			List<ComponentNode> result) {
		boolean childMatched = false;
		for (ComponentNode child : component.getChildren()) {
			// Uses |= so that every child is visited. Sibling components that match the same type
			// are therefore all collected and show up as overlaps.
			childMatched |= collectMatchingComponents(child, typeName, result);
		}
		// A component is only added if none of its descendants matched. If A and its sub component
		// B both match, only B is returned.
		if (!childMatched && component.matches(typeName)) {
			result.add(component);
			return true;
		}
		return childMatched;
	}

	/** Returns the component and all components below it, depth first. */
	/* package */ static List<ComponentNode> getAllComponents(ComponentNode component) {
		List<ComponentNode> components = new ArrayList<>();
		components.add(component);
		for (ComponentNode child : component.getChildren()) {
			components.addAll(getAllComponents(child));
		}
		return components;
	}

	/** Returns whether the pattern is null or empty. */
	private static boolean isEmpty(String pattern) {
		return pattern == null || pattern.isEmpty();
	}
}
