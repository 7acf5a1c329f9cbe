package org.solmerio.engine.html_presentation.javascript;

import java.util.Collection;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * A JavaScript file contributed by a module. Files are identified by the
 * namespaces they provide; the namespaces they require determine which other
 * files are included and in which order.
 */
public class JavaScriptFile {

	/** The type of a file, determining whether it is always included. */
	public enum EType {

		/** Code that is always part of the application script. */
		CODE_REQUIRED,

		/** Library code that is only included if (transitively) required by other included files. */
		CODE_LIBRARY;
	}

	/** The type. */
	private final EType type;

	/** The name (for diagnostics). */
	private final String name;

	/** The code. */
	private final String content;

	/** The provided namespaces. */
	private final UnmodifiableSet<String> provides;

	/** The required namespaces. */
	private final UnmodifiableSet<String> requires;

	/** Constructor. */
	public JavaScriptFile(EType type, String name, String content, Collection<String> provides,
			Collection<String> requires) {
		// equals and hashCode are not overridden, so sets and maps tell files apart by identity,
		// not by name or content.
		this.type = type;
		this.name = name;
		this.content = content;
		// Duplicate namespaces collapse into one set entry.
		this.provides = CollectionUtils.asUnmodifiable(CollectionUtils.unionSet(provides));
		this.requires = CollectionUtils.asUnmodifiable(CollectionUtils.unionSet(requires));
	}

	/** Returns the type. */
	public EType getType() {
		return type;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the code. */
	public String getContent() {
		return content;
	}

	/** Returns the provided namespaces. */
	public UnmodifiableSet<String> getProvides() {
		return provides;
	}

	/** Returns the required namespaces. */
	public UnmodifiableSet<String> getRequires() {
		return requires;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The name appears in log messages and in the script's "// name" separator lines.
		return name;
	}
}
