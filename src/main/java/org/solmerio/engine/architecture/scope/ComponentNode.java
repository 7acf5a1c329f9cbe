package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.architecture.assessment.shared.ICodeMapping;
import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.commons.node.ISolmeRioNode;

/**
 * A component of an architecture: a set of types (or files) given by code mappings, possibly with sub components,
 * and the policies for dependencies starting at it. Position and dimension are those of the graphical editor.
 */
public class ComponentNode implements ISolmeRioNode {

	/** The name (unique within the architecture). */
	private final String name;

	/** Position in the editor. */
	private final Point position;

	/** Dimension in the editor. */
	private final Dimension dimension;

	/** The stereotype. */
	private final EStereotype stereotype;

	/** The description. */
	private String description = "";

	/** The code mappings, in order. */
	private final List<ICodeMapping> codeMappings = new ArrayList<>();

	/** The sub components. */
	private final List<ComponentNode> children = new ArrayList<>();

	/** The policies whose source is this component. */
	private final List<DependencyPolicy> outgoingPolicies = new ArrayList<>();

	/** The parent or null. */
	private ComponentNode parent;

	/** Values stored at the node. */
	private final Map<String, Object> values = new HashMap<>();

	/** Constructor. */
	public ComponentNode(String name, Point position, Dimension dimension, EStereotype stereotype) {
		this.name = name;
		this.position = position;
		this.dimension = dimension;
		this.stereotype = stereotype;
	}

	/** Adds a sub component. */
	public void addChild(ComponentNode child) {
		// This back reference is what getParent and remove rely on.
		child.parent = this;
		children.add(child);
	}

	/** Adds a code mapping including the types matching the regex. */
	public void addIncludeRegex(String regex) {
		codeMappings.add(new CodeMapping(ECodeMappingType.INCLUDE, regex));
	}

	/** Adds a code mapping excluding the types matching the regex. */
	public void addExcludeRegex(String regex) {
		codeMappings.add(new CodeMapping(ECodeMappingType.EXCLUDE, regex));
	}

	/** Returns the code mappings. */
	public List<ICodeMapping> getCodeMappings() {
		// The live list is returned, so changes by callers affect matching.
		return codeMappings;
	}

	/**
	 * Returns whether the type (or file) belongs to this component by its own code mappings: some include and no
	 * exclude regex matches the whole name.
	 */
	public boolean matches(String typeName) {
		// A type matches only if some include regex matches and no exclude regex does, whatever
		// their order. With include "a\\..*" and exclude ".*Test", "a.Foo" matches but "a.FooTest"
		// does not. Without mappings nothing matches.
		boolean included = false;
		for (ICodeMapping mapping : codeMappings) {
			// String.matches needs the whole name to match and compiles the regex on every call.
			if (typeName.matches(mapping.getRegex())) {
				if (mapping.getType() == ECodeMappingType.EXCLUDE) {
					return false;
				}
				included = true;
			}
		}
		return included;
	}

	/** Returns the policies whose source is this component. */
	public List<DependencyPolicy> getOutgoingPolicies() {
		// The live list is returned; DependencyPolicy.registerWithComponents adds to it.
		return outgoingPolicies;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Sets the description (null is taken as empty). */
	public void setDescription(String description) {
		this.description = description == null ? "" : description;
	}

	/** Returns the position in the editor. */
	public Point getPosition() {
		return position;
	}

	/** Returns the dimension in the editor. */
	public Dimension getDimension() {
		return dimension;
	}

	/** Returns the stereotype. */
	public EStereotype getStereotype() {
		return stereotype;
	}

	/** Returns the name, which is also the id. */
	@Override
	public String getId() {
		// Ids are unique only as long as component names are.
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public ComponentNode[] getChildren() {
		// A new array is built on each call, so changing it does not change the children.
		return children.toArray(new ComponentNode[0]);
	}

	/** {@inheritDoc} */
	@Override
	public ComponentNode getParent() {
		return parent;
	}

	/** {@inheritDoc} */
	@Override
	public Object getValue(String key) {
		return values.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(String key, Object value) {
		values.put(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public void remove() {
		// Only this node is detached; its own sub components stay below it. For a root node
		// nothing happens.
		if (parent != null) {
			parent.children.remove(this);
			parent = null;
		}
	}


	/** A code mapping of a component. */
	private static class CodeMapping implements ICodeMapping {

		/** The type. */
		private final ECodeMappingType type;

		/** The regex. */
		private final String regex;

		/** Constructor. */
		private CodeMapping(ECodeMappingType type, String regex) {
			this.type = type;
			this.regex = regex;
		}

		/** {@inheritDoc} */
		@Override
		public ECodeMappingType getType() {
			return type;
		}

		/** {@inheritDoc} */
		@Override
		public String getRegex() {
			return regex;
		}
	}
}
