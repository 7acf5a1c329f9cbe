/*
 * Field reference whose name joins the container path and the field name with "##". Equality and
 * hash code also use the location's string form, and clones keep the joined name while replacing
 * the SSA index and location.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.Objects;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * References a field in the {@link MethodTaintGraph}
 * 
 */
public class TaintGraphField extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	private static final String DELIMITER = "##";

	/**
	 * @param uniformPathToContainer
	 *            the path to the container of the field
	 * @param fieldName
	 *            the name of the field
	 */
	public TaintGraphField(String uniformPathToContainer, String fieldName, TextRegionLocation location,
			String ssaIndex, String referenceContainerMethodId) {
		// Example: container "src/A.java" and field "count" give the name "src/A.java##count",
		// which toString shows as "F_src/A.java##count^" followed by the SSA index.
		super(uniformPathToContainer + DELIMITER + fieldName, ssaIndex, EReferenceType.FIELD, location,
				referenceContainerMethodId);
		CCSMAssert.isNotNull(getReferenceName());
	}

	/**
	 * Takes an already joined name, so cloneWithNewSSA does not add the delimiter a second time.
	 */
	private TaintGraphField(String referenceName, String ssaIndex, ElementLocation location,
			String referenceContainerMethodId) {
		super(referenceName, ssaIndex, EReferenceType.FIELD, location, referenceContainerMethodId);
	}

	@Override
	public String toString() {
		return "F_" + getReferenceName() + "^" + getSsaIndex();
	}

	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String ssaIndex, ElementLocation newLocation) {
		return new TaintGraphField(getReferenceName(), ssaIndex, newLocation, referenceContainerMethodId);
	}

	public String getSimpleFieldName() {
		return StringUtils.getLastPart(getReferenceName(), DELIMITER);
	}

	@Override
	public String toFindingDescription() {
		return "Field '" + getSimpleFieldName() + "' may contain tainted data.";
	}

	@Override
	public boolean equals(Object obj) {
		// Fields equal under the base comparison still differ if their locations differ as
		// strings; a null location only equals a null location.
		if (super.equals(obj)) {
			if (getLocation() == null) {
				return ((TaintGraphField) obj).getLocation() == null;
			} else {
				return ((TaintGraphField) obj).getLocation().toString().equals(getLocation().toString());
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// The hash is computed once into the inherited cache. With a location it combines the base
		// hash with the location string, consistent with equals.
		if (hashCodeCache == null) {
			if (getLocation() == null) {
				hashCodeCache = super.hashCode();
			} else {
				hashCodeCache = Objects.hash(super.hashCode(), getLocation().toString());
			}
		}
		return hashCodeCache;
	}

}
