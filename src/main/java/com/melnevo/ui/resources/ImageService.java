/*
 * Serves images anonymously by searching the images/ directory of every registered bundle context
 * for the request target. The extension is checked first against a fixed table that also picks the
 * MIME type of the reply. The set of contexts is static and filled through registerLookupContext,
 * so it is shared by all instances, and a bundle's images can only be found after that bundle is
 * registered. A context whose resolved file lies outside its images/ directory, or lacks the file,
 * is skipped so the next one can answer.
 */
package com.melnevo.ui.resources;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.AutoCachingServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Provides images from the resources directory. The path for the image must be
 * provided after the slash.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = ImageService.IMAGE_BASE_PATH, scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides images from the resources directory. "
		+ "The path for the image must be provided after the slash.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "an image", description = "Returns the image.")
public class ImageService extends AutoCachingServiceBase {

	/** The directory contain images. */
	public static final String IMAGE_BASE_PATH = "images/";

	/** File types. */
	private final Map<String, EMimeType> fileEndings = new HashMap<>();

	/**
	 * Bundle contexts to lookup images. All of them are searched in turn.
	 */
	private static final Set<BundleContextBase> BUNDLE_CONTEXTS = new HashSet<>();

	/**
	 * Registers the given BundleContext as lookup context for images.
	 */
	public static void registerLookupContext(BundleContextBase bundleContext) {
		// Because this is a set, registering the same context twice keeps a single entry.
		BUNDLE_CONTEXTS.add(bundleContext);
	}

	/** Constructor */
	public ImageService() {
		// Keys carry no leading dot, and both jpg and jpeg map to JPEG.
		fileEndings.put("gif", EMimeType.GIF);
		fileEndings.put("jpg", EMimeType.JPEG);
		fileEndings.put("jpeg", EMimeType.JPEG);
		fileEndings.put("png", EMimeType.PNG);
		fileEndings.put("svg", EMimeType.SVG);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HttpResult createResult(HttpQuery query) throws ServiceException {
		String imagePath = query.getTarget();
		// E.g. icons/logo.svg yields svg; a target whose extension is not in the table fails
		// before any context is searched.
		String ending = UniformPathUtils.getExtension(imagePath);

		if (!fileEndings.containsKey(ending)) {
			throw new InternalServiceException("Unknown type of image: " + ending);
		}

		// HashSet iteration order is unspecified, so when two contexts hold the same path, which
		// one answers is not fixed.
		for (BundleContextBase context : BUNDLE_CONTEXTS) {

			File imageBase = context.getResourceManager().getResourceAsFile(IMAGE_BASE_PATH);
			File imageFile = context.getResourceManager()
					.getResourceAsFile(IMAGE_BASE_PATH + imagePath);
			// A path escaping this context's images/ is skipped rather than rejected, so the
			// remaining contexts are still searched.
			if (!isWithinDirectory(imageBase, imageFile)) {
				continue;
			}
			// A missing file moves on to the next context, but an existing file that cannot be
			// read ends the search with an error.
			if (imageFile.exists()) {
				try {
					return new HttpResult(fileEndings.get(ending), FileSystemUtils.readFileBinary(imageFile));
				} catch (IOException e) {
					throw new InternalServiceException("Could not load " + imagePath, e);
				}
			}
		}
		// Reached when no context holds the file, including when no context has been registered.
		throw new InternalServiceException("Image not found on server " + imagePath);
	}

	/** Returns whether the given file is located below the given directory. */
	private static boolean isWithinDirectory(File directory, File file) {
		try {
			// The trailing separator keeps a sibling such as images2 from passing as a prefix
			// match of images.
			String directoryPath = directory.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(directoryPath);
		} catch (IOException e) {
			return false;
		}
	}
}
