package org.solmerio.engine.index.shared.element_details;

import java.util.HashMap;
import java.util.Map;

/** Preprocessor macro definitions (name to value) of a file or of the whole project. */
public class DefinitionsDetail extends TokenElementDetailBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The definitions. */
	private final HashMap<String, String> definitions;

	/** Constructor. */
	public DefinitionsDetail(Map<String, String> definitions) {
		// The copy into a HashMap decouples this detail from later changes to the caller's map,
		// and the field stays serializable.
		this.definitions = new HashMap<>(definitions);
	}

	/** Returns the definitions. */
	public Map<String, String> getDefinitions() {
		return definitions;
	}
}
