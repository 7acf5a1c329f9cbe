package com.melnevo.ui.search.result;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/** A {@link JavaScriptModuleBase} which contains the JS namespace of the Search perspective. */
public class MelnevoSearchResultJSModule extends JavaScriptModuleBase {

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Collects the custom JavaScript and Soy templates in this class's own package, so moving
		// this class changes which files are bundled.
		this.addCustomJavaScriptAndSoyFromCurrentPackage();
	}
}
