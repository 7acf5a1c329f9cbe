package org.solmerio.engine.abap;

import java.util.Objects;

/** Identifies an ABAP source object by its name and type; ABAP object names are unique per type. */
public class UniqueAbapElementName {

	/** The object name. */
	private final String objectName;

	/** The object type. */
	private final EAbapObjectType objectType;

	/** Constructor. */
	public UniqueAbapElementName(String objectName, EAbapObjectType objectType) {
		this.objectName = objectName;
		this.objectType = objectType;
	}

	/** Returns the object name. */
	public String getObjectName() {
		return objectName;
	}

	/** Returns the object type. */
	public EAbapObjectType getObjectType() {
		return objectType;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// Also false for null.
		if (!(other instanceof UniqueAbapElementName)) {
			return false;
		}
		UniqueAbapElementName name = (UniqueAbapElementName) other;
		// Names compare case-sensitively, and a null name equals only another null name.
		return objectType == name.objectType && Objects.equals(objectName, name.objectName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal names hash alike.
		return Objects.hash(objectName, objectType);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Same "TYPE:NAME" form as AbapUtils.buildSourceObjectIdentifier.
		return objectType + ":" + objectName;
	}
}
