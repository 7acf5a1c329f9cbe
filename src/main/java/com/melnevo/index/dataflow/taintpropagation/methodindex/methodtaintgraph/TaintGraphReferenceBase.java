package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base for nodes of a taint graph. Two references are the same node when name, SSA index and
 * containing method ID match; type and location play no part in equality.
 */
public abstract class TaintGraphReferenceBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the variable represented by this node */
	private final String referenceName;

	/** The SSA index of this reference */
	private final String ssaIndex;

	/** The type of this reference. */
	private final EReferenceType type;

	/** Unique ID from the containing method */
	protected final String referenceContainerMethodId;
	
	/** Location of the reference (may be null). */
	private final ElementLocation location;

	public String getSsaIndex() {
		return ssaIndex;
	}
	
	public ElementLocation getLocation() {
		return location;
	}

	/***
	 * Type of the reference.
	 */
	public enum EReferenceType {

		/** Reference for a field of a class */
		FIELD,

		/** Reference for a local variable of a method block */
		LOCAL,

		/** Reference for a parameter of a method */
		PARAMETER,

		/** Reference for the return value of a method */
		RETURN_VALUE,

		/** Reference for a taint source inside of a method */
		SOURCE,

		/** Reference for a taint sink inside of a method */
		SINK,

		/** Reference for a method call input */
		METHOD_CALL_INPUT,

		/** Reference for a method call return value */
		METHOD_CALL_RETURN
	}

	/**
	 * The cached hash code.
	 */
	protected Integer hashCodeCache = null;

	/**
	 * Constructor
	 */
	public TaintGraphReferenceBase(String referenceName, String ssaIndex, EReferenceType type, String referenceContainerMethodId) {
		// ssaIndex and referenceContainerMethodId are not null-checked here, yet equals and
		// hashCode dereference them, so callers must pass non-null values.
		this.type = type;
		this.ssaIndex = ssaIndex;
		this.referenceName = referenceName;
		CCSMAssert.isNotNull(referenceName);
		
		// for source and sinks, the separate constructor with Location should be used
		this.location = null;
		
		this.referenceContainerMethodId = referenceContainerMethodId;
	}

	/**
	 * Variant that records a location. Sources and sinks use it; the location may still be null.
	 */
	public TaintGraphReferenceBase(String referenceName, String ssaIndex, EReferenceType type, ElementLocation location, String referenceContainerMethodId) {
		this.type = type;
		this.ssaIndex = ssaIndex;
		this.referenceName = referenceName;
		CCSMAssert.isNotNull(referenceName);
		this.location = location;
		this.referenceContainerMethodId = referenceContainerMethodId;
	}

	/**
	 * Returns the name of the variable represented by this node ignoring its SSA
	 * index.
	 */
	public String getReferenceName() {
		return this.referenceName;
	}

	/**
	 * Equality based on name, SSA_index and referenceContainerMethodId.
	 */
	@Override
	public boolean equals(Object obj) {
		// Exact class match, so a source and a sink with the same name, index and method are never
		// equal.
		if (obj != null && obj.getClass().equals(this.getClass())) {
			return ((TaintGraphReferenceBase) obj).getReferenceName().equals(this.getReferenceName()) && ((TaintGraphReferenceBase) obj).getSsaIndex().equals(this.getSsaIndex()) && ((TaintGraphReferenceBase) obj).referenceContainerMethodId.equals(this.referenceContainerMethodId);
		}
		return false;
	}

	/**
	 * The hash code is calculated by combining the hash codes of name,
	 * SSA_index and ContainerMethodId
	 */
	@Override
	public int hashCode() {
		// The hash is computed once and then reused. This holds only because all three inputs are
		// final.
		if (this.hashCodeCache == null) {
			this.hashCodeCache = Objects.hash(this.getSsaIndex(), this.getReferenceName(), referenceContainerMethodId);
		}
		return this.hashCodeCache;
	}

	/** Should be implemented to copy the node with a new SSA-index. */
	public abstract TaintGraphReferenceBase cloneWithNewSSA(String newSSA, ElementLocation location);

	/** Returns the type of this node. */
	public EReferenceType getType() {
		return type;
	}

	
	/** Returns the description of the node for the findings. */
	public abstract String toFindingDescription();
}
