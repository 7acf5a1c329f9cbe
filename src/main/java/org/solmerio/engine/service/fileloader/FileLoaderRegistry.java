package org.solmerio.engine.service.fileloader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/** Registry of the loaders for files given at start-up, by file extension. */
public class FileLoaderRegistry {

	/** The singleton instance. */
	private static final FileLoaderRegistry INSTANCE = new FileLoaderRegistry();

	/** Loader classes by lower case file extension. */
	private final Map<String, Class<? extends IFileLoader>> loaders = new HashMap<>();

	/** Returns the singleton instance. */
	public static FileLoaderRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers the loader for files with the given extension (without dot). */
	public synchronized void registerFileLoader(String extension, Class<? extends IFileLoader> loaderClass) {
		// Extensions are lower-cased here and at lookup, so "XML" and "xml" share one entry. A
		// second registration for the same extension replaces the first.
		loaders.put(extension.toLowerCase(), loaderClass);
	}

	/**
	 * Returns a new loader for the file or null (with an error logged) if no
	 * loader is registered for its extension or it cannot be created.
	 */
	public synchronized IFileLoader getFileLoader(File file, Logger logger) {
		String name = file.getName();
		// The text after the last dot is the extension. "a.tar.gz" looks up "gz". A name without a
		// dot gives -1 + 1 = 0, so the whole name is used.
		Class<? extends IFileLoader> loaderClass = loaders.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		if (loaderClass == null) {
			logger.error("No loader known for file " + file + ". Known extensions: " + loaders.keySet());
			return null;
		}
		try {
			// A fresh loader is created on every call. The class needs a public no-argument
			// constructor, or null is returned.
			return loaderClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			logger.error("Could not create loader " + loaderClass.getName() + ": " + e.getMessage(), e);
			return null;
		}
	}
}
