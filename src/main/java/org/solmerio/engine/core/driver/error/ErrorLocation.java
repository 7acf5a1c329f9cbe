package org.solmerio.engine.core.driver.error;

import java.io.File;

/**
 * Where an error of the driver occurred: a class or a file.
 */
public class ErrorLocation {

	/** Description of the location. */
	private final String location;

	/** Location in the given class. */
	public ErrorLocation(Class<?> type) {
		// The prefix tells class and file locations apart in messages, e.g. "class org.x.Y".
		this.location = "class " + type.getName();
	}

	/** Location in the given file. */
	public ErrorLocation(File file) {
		// getPath keeps the path as given, whether relative or absolute.
		this.location = "file " + file.getPath();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return location;
	}
}
