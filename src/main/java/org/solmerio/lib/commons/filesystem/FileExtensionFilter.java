package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/** Accepts plain files with the given extension (given without the dot, compared case-insensitively). */
public class FileExtensionFilter implements FileFilter {

	/** The accepted extension in lower case with a leading dot. */
	private final String extension;

	/** Constructor. */
	public FileExtensionFilter(String extension) {
		// Locale.ROOT keeps the default locale from changing the result. The leading dot means
		// "java" accepts "A.Java" but not "Ajava".
		this.extension = "." + extension.toLowerCase(Locale.ROOT);
	}

	/** {@inheritDoc} */
	@Override
	public boolean accept(File file) {
		return file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(extension);
	}
}
