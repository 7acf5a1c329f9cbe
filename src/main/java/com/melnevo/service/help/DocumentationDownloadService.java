package com.melnevo.service.help;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.AutoCachingServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that provides access to the PDF documentation.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "documentation/", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
public class DocumentationDownloadService extends AutoCachingServiceBase {

	/** The directory used for locating the documentation files. */
	private static final String DOCUMENTATION_DIRECTORY = "documentation";

	/** The names of all known documentations. */
	public static final Set<String> KNOWN_DOCUMENTATION_NAMES = CollectionUtils.asHashSet("userguide.pdf",
			"adminguide.pdf");

	/** {@inheritDoc} */
	@Override
	protected HttpResult createResult(HttpQuery query) throws ServiceException {
		// Only the names in the fixed set are accepted, so the target can never add path parts and
		// leave the documentation directory.
		if (!KNOWN_DOCUMENTATION_NAMES.contains(query.getTarget())) {
			throw new BadRequestException("Unknown documentation file");
		}

		File file = locateDocumentation(query.getTarget());

		// canRead is also false when the file does not exist, so a missing file is reported here
		// instead of failing during the read.
		if (!file.canRead()) {
			throw new InternalServiceException(
					"Could not find documentation at expected location! Note that this only works from a unmodified distribution.");
		}

		try {
			return new HttpResult(EMimeType.PDF, FileSystemUtils.readFileBinary(file));
		} catch (IOException e) {
			throw new InternalServiceException("Could not load documentation!", e);
		}
	}

	/** Locates the documentation file. */
	private static File locateDocumentation(String filename) {
		// When MELNEVO_HOME is set, the path is resolved under it; otherwise it is relative to
		// the working directory, so it only resolves when the server starts from its install
		// directory.
		String melnevoHome = System.getenv("MELNEVO_HOME");
		// For example, "userguide.pdf" becomes "documentation/userguide.pdf" on a system whose
		// separator is "/".
		String expandedName = DOCUMENTATION_DIRECTORY + File.separator + filename;
		if (!StringUtils.isEmpty(melnevoHome)) {
			return new File(melnevoHome, expandedName);
		}
		return new File(expandedName);
	}
}
