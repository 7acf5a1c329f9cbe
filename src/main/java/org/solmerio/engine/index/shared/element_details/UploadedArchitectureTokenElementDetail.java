package org.solmerio.engine.index.shared.element_details;

/** Marks a file created from an uploaded architecture. */
public class UploadedArchitectureTokenElementDetail extends TokenElementDetailBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;
}
