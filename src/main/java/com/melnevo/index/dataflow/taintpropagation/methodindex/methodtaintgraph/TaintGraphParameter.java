package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * Represents a parameter in a {@link MethodTaintGraph}
 * 
 */
public class TaintGraphParameter extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	public static enum EParameterModifier {
		CHANGING, USING, IMPORTING, EXPORTING, VALUE
	}

	private final int parameterIndex;

	private final EnumSet<EParameterModifier> modifiers;

	/**
	 * Creates a new local reference to a parameter.
	 * 
	 * @param formalName
	 *            the name of the parameter at declaration
	 * @param parameterIndex
	 *            index of this parameter in the parameter list
	 * @param location
	 *            location of this reference
	 */
	public TaintGraphParameter(String formalName, int parameterIndex, String ssaIndex, ElementLocation location,
			String referenceContainerMethodId, EParameterModifier... modifiers) {
		this(formalName, parameterIndex, ssaIndex, Arrays.asList(modifiers), location, referenceContainerMethodId);
	}

	/**
	 * Creates a new local reference to a parameter.
	 * 
	 * @param formalName
	 *            the name of the parameter at declaration
	 * @param parameterIndex
	 *            index of this parameter in the parameter list
	 */
	public TaintGraphParameter(String formalName, int parameterIndex, String ssaIndex,
			List<EParameterModifier> modifiers, ElementLocation location, String referenceContainerMethodId) {
		super(formalName, ssaIndex, EReferenceType.PARAMETER, location, referenceContainerMethodId);
		this.parameterIndex = parameterIndex;
		// EnumSet.copyOf throws on an empty collection, so the empty case is built separately.
		if (modifiers.isEmpty()) {
			this.modifiers = EnumSet.noneOf(EParameterModifier.class);
		} else {
			this.modifiers = EnumSet.copyOf(modifiers);
		}
	}

	/**
	 * Constructor without filtering and handling of empty lists of modifiers
	 */
	private TaintGraphParameter(String formalName, Integer parameterIndex, String ssaIndex,
			EnumSet<EParameterModifier> modifiers, ElementLocation location, String referenceContainerMethodId) {
		super(formalName, ssaIndex, EReferenceType.PARAMETER, location, referenceContainerMethodId);
		this.parameterIndex = parameterIndex;
		// Shares the given EnumSet instead of copying it; cloneWithNewSSA passes its own set, so
		// the clones share one mutable set.
		this.modifiers = modifiers;
	}

	@Override
	public String toString() {
		return "P_" + parameterIndex + "_" + getReferenceName() + "^" + getSsaIndex();
	}

	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj)) {
			// The parameter index and modifiers are part of identity, so the same name with
			// different modifiers gives distinct keys.
			return ((TaintGraphParameter) obj).parameterIndex == parameterIndex
					&& ((TaintGraphParameter) obj).modifiers.equals(modifiers);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		if (hashCodeCache == null) {
			hashCodeCache = Objects.hash(super.hashCode(), parameterIndex, modifiers);
		}
		return hashCodeCache;
	}

	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSAindex, ElementLocation location) {
		return new TaintGraphParameter(getReferenceName(), parameterIndex, newSSAindex, modifiers, location,
				referenceContainerMethodId);
	}

	public Set<EParameterModifier> getModifiers() {
		return Collections.unmodifiableSet(modifiers);
	}

	/**
	 * @return true if this {@link TaintGraphParameter} has at least one of the given
	 *         {@link EParameterModifier}s.
	 */
	public boolean hasAnyModifierOf(EParameterModifier... modifiers) {
		// With no arguments this returns false.
		for (EParameterModifier modifier : modifiers) {
			if (this.modifiers.contains(modifier)) {
				return true;
			}
		}
		return false;
	}

	public int getParameterIndex() {
		return parameterIndex;
	}

	@Override
	public String toFindingDescription() {
		return "Possibly tainted parameter '" + getReferenceName() + "'";
	}

}
