package org.solmerio.engine.index.shared.element_details;

/** Marks a file that is hidden from the user (e.g. from a hidden connector). */
public class HiddenTokenElementDetail extends TokenElementDetailBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;
}
