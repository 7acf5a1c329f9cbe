package org.solmerio.engine.index.repository;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Creates the token element info of source files that need special treatment (e.g. files of a tool format that wraps
 * the source code).
 */
public interface ITokenElementInfoExtractor {

	/** Returns whether this extractor handles the given file. */
	boolean canExtractFromSourceFile(ELanguage language, byte[] content, String uniformPath, ILogger logger);

	/** Returns the token element info of the given file. */
	BasicTokenElementInfo getElementInfo(ELanguage language, byte[] content, String uniformPath, ILogger logger)
			throws SolmeRioException;
}
