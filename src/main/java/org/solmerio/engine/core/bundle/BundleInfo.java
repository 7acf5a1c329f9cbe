package org.solmerio.engine.core.bundle;

import java.io.File;

/**
 * Describes one bundle: its id (the package of its {@link BundleContextBase} subclass, named "BundleContext"), the
 * directory holding its resources and the directory or jar holding its classes.
 */
public class BundleInfo {

	/** The bundle id. */
	private final String id;

	/** The directory of the bundle's resources. */
	private final File location;

	/** The directory or jar file of the bundle's classes. */
	private final File classesDirectory;

	/** Constructor. */
	public BundleInfo(String id, File location, File classesDirectory) {
		// The id is a dotted package name. Callers turn it into a path by replacing the dots with
		// slashes.
		this.id = id;
		this.location = location;
		this.classesDirectory = classesDirectory;
	}

	/** Returns the bundle id. */
	public String getId() {
		return id;
	}

	/** Returns the directory of the bundle's resources. */
	public File getLocation() {
		return location;
	}

	/** Returns the directory or jar file of the bundle's classes. */
	public File getClassesDirectory() {
		return classesDirectory;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Used in error messages, so it shows both the id and the resource location.
		return id + " (" + location + ")";
	}
}
