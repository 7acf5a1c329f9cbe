/*
 * Serves font files anonymously from the bundle's fonts/ resource directory, with results handled
 * by the auto-caching base. The request target is appended to fonts/. The resulting file is
 * accepted only if its canonical path lies below the canonical fonts directory, and its bytes are
 * then returned with the font MIME type. Both a rejected path and a read failure surface as an
 * InternalServiceException naming the requested path.
 */
package com.melnevo.ui.resources;

import com.melnevo.ui.BundleContext;

import java.io.File;
import java.io.IOException;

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
 * Provides fonts from the resources directory. The path for the font must be
 * provided after the slash.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = FontService.FONT_BASE_PATH, scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides fonts from the resources directory. "
		+ "The path for the font must be provided after the slash.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a font", description = "Returns the font.")
public class FontService extends AutoCachingServiceBase {

	/** The directory contain fonts. */
	public static final String FONT_BASE_PATH = "fonts/";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HttpResult createResult(HttpQuery query) throws ServiceException {
		// The target is the part given after the service's slash, e.g. sans/regular.woff for
		// fonts/sans/regular.woff.
		String fontPath = query.getTarget();
		File fontBase = BundleContext.getInstance().getResourceManager().getResourceAsFile(FONT_BASE_PATH);
		File fontFile = BundleContext.getInstance().getResourceManager().getResourceAsFile(FONT_BASE_PATH + fontPath);

		// Targets such as ../other.txt that resolve outside fonts/ after canonicalization are
		// refused with the same exception as a read failure.
		if (!isWithinDirectory(fontBase, fontFile)) {
			throw new InternalServiceException("Could not load " + fontPath);
		}

		try {
			return new HttpResult(EMimeType.FONT, FileSystemUtils.readFileBinary(fontFile));
		} catch (IOException e) {
			throw new InternalServiceException("Could not load " + fontPath, e);
		}
	}

	/** Returns whether the given file is located below the given directory. */
	private static boolean isWithinDirectory(File directory, File file) {
		try {
			// The trailing separator keeps a sibling such as fonts-extra from matching the prefix
			// of fonts, and it means the directory itself does not count as inside.
			String directoryPath = directory.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(directoryPath);
		} catch (IOException e) {
			// If canonicalization fails, the file counts as outside, so the request is refused.
			return false;
		}
	}
}
