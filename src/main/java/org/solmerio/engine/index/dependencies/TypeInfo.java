package org.solmerio.engine.index.dependencies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The types defined in a file and the hash of the file's content they were extracted from.
 */
public class TypeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The names of the types. */
	private final ArrayList<String> typeNames;

	/** The hash of the content. */
	private final String contentHash;

	/** Constructor. */
	public TypeInfo(Collection<String> typeNames, String contentHash) {
		// Copies the given names. getTypeNames hands out this copy itself.
		this.typeNames = new ArrayList<>(typeNames);
		this.contentHash = contentHash;
	}

	/** Returns the names of the types. */
	public List<String> getTypeNames() {
		return typeNames;
	}
}
