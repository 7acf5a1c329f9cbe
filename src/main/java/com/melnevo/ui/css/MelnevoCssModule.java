package com.melnevo.ui.css;

import com.melnevo.ui.BundleContext;

import java.io.File;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** The CSS of the UI bundle: all *.css files below its resource directory {@value #CSS_DIRECTORY}, sorted by path. */
public class MelnevoCssModule {

	/** The resource directory of the CSS files. */
	public static final String CSS_DIRECTORY = "css";

	/** Returns the CSS files of the module. */
	public List<File> getCssFiles() throws SolmeRioException {
		File directory = BundleContext.getInstance().getResourceManager().getResourceAsFile(CSS_DIRECTORY);
		// A missing resource or a plain file fails loudly instead of serving no CSS.
		if (!directory.isDirectory()) {
			throw new SolmeRioException("CSS directory not found: " + directory);
		}
		List<File> files = FileSystemUtils.listFilesRecursively(directory, new FileExtensionFilter("css"));
		// Sorting with null uses the natural File order by path, so concatenation does not depend
		// on directory listing order.
		files.sort(null);
		return files;
	}
}
