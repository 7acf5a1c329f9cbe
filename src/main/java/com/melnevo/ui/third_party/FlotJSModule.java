package com.melnevo.ui.third_party;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/**
 * A {@link JavaScriptModuleBase} which contains the flot chart library, a jQuery plugin.
 */
public class FlotJSModule extends JavaScriptModuleBase {

	/** The JavaScript namespace. */
	public static final String NAMESPACE = "flot";

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Passes the jQuery namespace as dependency because flot is a jQuery plugin and cannot run
		// without the global jQuery.
		this.addSimpleLibraryFromClassPath(NAMESPACE, JavaScriptFile.EType.CODE_LIBRARY, "jquery.flot.min.js",
				JQueryJSModule.NAMESPACE);
	}
}
