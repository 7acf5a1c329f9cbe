package org.solmerio.engine.index.configuration.instance;

/** The settings of an analysis group within a quality indicator of an analysis profile. */
public class AnalysisGroup extends NamedConfigurableObjectBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public AnalysisGroup(String name) {
		// Name and options live in the base class; this type adds nothing to them.
		super(name);
	}
}
