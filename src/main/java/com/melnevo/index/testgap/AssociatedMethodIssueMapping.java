/*
 * Extends a MethodIssueMapping with a method identifier: the superclass constructor receives an
 * existing mapping, and the id is kept alongside it.
 */
package com.melnevo.index.testgap;

public class AssociatedMethodIssueMapping extends MethodIssueMapping {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	String methodId;

	public AssociatedMethodIssueMapping(String methodId, MethodIssueMapping methodIssueMapping) {
		super(methodIssueMapping);
		this.methodId = methodId;
	}

	public String getMethodId() {
		return methodId;
	}

}
