package org.solmerio.engine.service.javascript;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/** JavaScript module with the client-side code of the service bundle (found in this package). */
public class ServiceJSModule extends JavaScriptModuleBase {

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Adds the JavaScript and Soy files that sit in this class's own package.
		addCustomJavaScriptAndSoyFromCurrentPackage();
	}
}
