package org.solmerio.lib.commons.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** A new temporary directory that is deleted with all its contents when closed. */
public class SelfDeletingTempDirectory implements AutoCloseable {

	/** The directory. */
	private final File directory;

	/** Creates a new temporary directory whose name starts with the prefix. */
	public SelfDeletingTempDirectory(String prefix) throws IOException {
		// The directory exists from construction on; use with try-with-resources so close()
		// removes it.
		directory = Files.createTempDirectory(prefix).toFile();
	}

	/** Returns the directory. */
	public File getDirectory() {
		return directory;
	}

	/** Deletes the directory with all its contents. */
	@Override
	public void close() throws IOException {
		// Failure is raised, not ignored. Under try-with-resources it is added as suppressed if
		// the body already threw.
		if (!FileSystemUtils.deleteRecursively(directory)) {
			throw new IOException("Could not delete temporary directory " + directory);
		}
	}
}
