package org.solmerio.engine.commons.findings.location;

/** Location of a finding that denotes a named part of an element (e.g. a model block). */
public class QualifiedNameLocation extends ElementLocation {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The qualified name within the element. */
	private final String qualifiedName;

	/** Constructor. */
	public QualifiedNameLocation(String qualifiedName, String location, String uniformPath) {
		super(location, uniformPath);
		this.qualifiedName = qualifiedName;
	}

	/** Returns the qualified name within the element. */
	public String getQualifiedName() {
		return qualifiedName;
	}

	/** {@inheritDoc} */
	@Override
	public String toLocationString() {
		// The qualified name is appended, e.g. "src/A" and "Sub" give "src/A:Sub". This string
		// takes part in equals and hashCode.
		return super.toLocationString() + ":" + qualifiedName;
	}
}
