package org.solmerio.engine.index.shared.element_details;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The include paths used when compiling a file. */
public class IncludePathDetail extends TokenElementDetailBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The include paths. */
	private final ArrayList<String> includePath;

	/** Constructor. */
	public IncludePathDetail(Collection<String> includePath) {
		// The copy keeps the iteration order of the given collection and is independent of later
		// changes to it.
		this.includePath = new ArrayList<>(includePath);
	}

	/** Returns the include paths. */
	public List<String> getIncludePath() {
		return includePath;
	}
}
