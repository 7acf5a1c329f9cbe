/*
 * JavaScript module for widget parameter scripts; it adds the scripts and templates of its own
 * package and requests no extra libraries.
 */
package com.melnevo.ui.dashboard.widgets.parameters;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/** JavaScript module for melnevo.dashboard.widgets.parameters */
public class MelnevoWidgetParametersJSModule extends JavaScriptModuleBase {

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		addCustomJavaScriptAndSoyFromCurrentPackage();
	}
}
