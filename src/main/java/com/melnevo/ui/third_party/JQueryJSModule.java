package com.melnevo.ui.third_party;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/**
 * A {@link JavaScriptModuleBase} which contains jQuery, which Semantic UI, toastr, tagsinput, flot and Bootstrap expect as global $/jQuery.
 */
public class JQueryJSModule extends JavaScriptModuleBase {

	/** The JavaScript namespace. */
	public static final String NAMESPACE = "jquery";

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Always included, and before those libraries, as its module is registered first.
		this.addSimpleLibraryFromClassPath(NAMESPACE, JavaScriptFile.EType.CODE_REQUIRED, "jquery.min.js");
	}
}
