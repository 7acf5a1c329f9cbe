package com.melnevo.ui.third_party;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/**
 * A {@link JavaScriptModuleBase} which contains the jszip.js library.
 */
public class JsZipModule extends JavaScriptModuleBase {

	/** The JavaScript namespace. */
	public static final String NAMESPACE = "jszip";

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Registered under the plain namespace, with no wrapper and no non-Closure prefix.
		this.addSimpleLibraryFromClassPath(NAMESPACE, JavaScriptFile.EType.CODE_LIBRARY, "jszip.js");
	}
}
