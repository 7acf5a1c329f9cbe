package com.melnevo.ui.third_party;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/**
 * A {@link JavaScriptModuleBase} which contains the Raphael library (global Raphael).
 */
public class RaphaelJSModule extends JavaScriptModuleBase {

	/** The JavaScript namespace. */
	public static final String NAMESPACE = "raphael";

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Raphael needs no other library, so unlike flot no dependency namespace is passed.
		this.addSimpleLibraryFromClassPath(NAMESPACE, JavaScriptFile.EType.CODE_LIBRARY, "raphael-min.js");
	}
}
