/*
 * Registers the FileSaver library file from the class path as a code library under the plain
 * namespace name, with no prefix registration or wrapper file.
 */
package com.melnevo.ui.third_party;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/**
 * A {@link JavaScriptModuleBase} which contains FileSaver.js
 */
public class FileSaverModule extends JavaScriptModuleBase {

	/** The JavaScript namespace. */
	public static final String NAMESPACE = "filesaver";

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// The key here is just "filesaver", not the colon-doubled form.
		this.addSimpleLibraryFromClassPath(NAMESPACE, JavaScriptFile.EType.CODE_LIBRARY, "filesaver.js");
	}
}
