package org.solmerio.engine.index.shared.element_details;

/** Marks a file that describes a project module. */
public class ProjectModuleTokenElementDetail extends TokenElementDetailBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;
}
