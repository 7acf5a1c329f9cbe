/*
 * JavaScript module for the option UI whose only work is adding the custom JavaScript and Soy
 * files of its own package.
 */
package com.melnevo.ui.option;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/** JS module for the option UI. */
public class MelnevoOptionsJSModule extends JavaScriptModuleBase {

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		addCustomJavaScriptAndSoyFromCurrentPackage();
	}

}
