/*
 * Serves a single style sheet built by reading every file listed by the CSS registry as UTF-8 and
 * joining them in list order, each followed by a line separator; results are handled by the
 * auto-caching base. getFileName builds a name from the newest modification time seen among those
 * files plus .css, so the name changes whenever a file gets a newer time. That timestamp lives in
 * a static field that only ever grows and is shared across all calls.
 */
package com.melnevo.ui.resources;

import com.melnevo.ui.css.CssRegistry;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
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
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the CSS style sheet for melnevo. This is created by concatenating
 * all CSS files in the resources.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = MelnevoCssService.CSS_BASE_PATH, scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the CSS style sheet for melnevo. "
		+ "This is created by concatenating all CSS files in the resources.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "the style sheet", description = "Returns the style sheet.")
public class MelnevoCssService extends AutoCachingServiceBase {

	/** The directory contain css. */
	public static final String CSS_BASE_PATH = "melnevo_";

	/** The file extension. */
	public static final String FILE_EXTENSION = ".css";

	/** The last loaded CSS file timestamp. */
	private static long lastLoadedTimestamp = 0;

	/** Returns the file name to use */
	public static String getFileName() throws InternalServiceException {
		try {
			for (File file : CssRegistry.getInstance().getCssFiles()) {
				// The maximum is taken against the stored value rather than reset on each call, so
				// an older or removed file never lowers the name; e.g. times 100 and 250 with a
				// stored 200 give 250.css.
				long lastModfied = file.lastModified();
				if (lastModfied > lastLoadedTimestamp) {
					lastLoadedTimestamp = lastModfied;
				}
			}
		} catch (SolmeRioException e) {
			// Registry failures are rethrown as service errors, so callers see an
			// InternalServiceException.
			throw new InternalServiceException(e);
		}
		// With no files listed and nothing seen before, this yields 0.css.
		return lastLoadedTimestamp + FILE_EXTENSION;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HttpResult createResult(HttpQuery query) throws ServiceException {
		try {
			List<File> cssFiles = CssRegistry.getInstance().getCssFiles();
			StringBuilder css = new StringBuilder();
			for (File cssFile : cssFiles) {
				// The separator keeps the last rule of one file and the first rule of the next
				// from running together when a file has no trailing newline.
				css.append(FileSystemUtils.readFileUTF8(cssFile)).append(StringUtils.LINE_SEPARATOR);
			}
			return new HttpResult(EMimeType.CSS, css.toString());
		} catch (IOException | SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

}
