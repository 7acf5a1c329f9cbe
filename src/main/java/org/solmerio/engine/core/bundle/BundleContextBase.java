package org.solmerio.engine.core.bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Base class of the context of a bundle. Each bundle has a class "BundleContext" in its id package extending this
 * class with a constructor taking the {@link BundleInfo}; it is created when the bundle is started and registers the
 * bundle's contributions.
 */
public abstract class BundleContextBase {

	/** The bundle. */
	private final BundleInfo bundleInfo;

	/** Access to the bundle's resources. */
	private final ResourceManager resourceManager;

	/** Constructor. */
	protected BundleContextBase(BundleInfo bundleInfo) {
		this.bundleInfo = bundleInfo;
		// One resource manager is created per context and shared by all of its lookups.
		this.resourceManager = new ResourceManager(bundleInfo);
	}

	/** Returns the bundle. */
	public BundleInfo getBundleInfo() {
		return bundleInfo;
	}

	/** Returns the access to the bundle's resources. */
	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	/** Returns the resource file of the bundle (which may not exist). */
	public File getResourceAsFile(String path) {
		return resourceManager.getResourceAsFile(path);
	}

	/**
	 * Access to the resources of a bundle: files below the bundle location, or else class path resources below the
	 * package of the bundle.
	 */
	public static class ResourceManager {

		/** The bundle. */
		private final BundleInfo bundleInfo;

		/** Constructor. */
		private ResourceManager(BundleInfo bundleInfo) {
			this.bundleInfo = bundleInfo;
		}

		/** Returns the resource file (which may not exist). */
		public File getResourceAsFile(String path) {
			// The path is resolved against the bundle location and is not checked for existence.
			return new File(bundleInfo.getLocation(), path);
		}

		/** Opens the resource. */
		public InputStream getResourceAsStream(String path) throws FileNotFoundException {
			File file = getResourceAsFile(path);
			// A file below the location takes precedence over a class path resource of the same
			// name.
			if (file.isFile()) {
				return new FileInputStream(file);
			}
			// The class path fallback lies below the package path of the bundle id. For example,
			// id a.b and path x.txt give "a/b/x.txt", loaded through the context class loader.
			String resourceName = bundleInfo.getId().replace('.', '/') + "/" + path;
			InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
			// The class loader returns null for a missing resource. This is turned into an
			// exception that names the bundle.
			if (stream == null) {
				throw new FileNotFoundException("Resource " + path + " not found in bundle " + bundleInfo);
			}
			return stream;
		}
	}
}
