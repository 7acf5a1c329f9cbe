package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;

/** Accepts plain files only (no directories). */
public class FileOnlyFilter implements FileFilter {

	/** {@inheritDoc} */
	@Override
	public boolean accept(File file) {
		// False for directories and for paths that do not exist.
		return file.isFile();
	}
}
