/*
 * JavaScript module for Simulink model views that adds the scripts and templates of its own
 * package without naming any extra libraries.
 */
package com.melnevo.ui.code.simulink;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/** JavaScript module for Simulink model views. */
public class MelnevoSimulinkViewJSModule extends JavaScriptModuleBase {

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		addCustomJavaScriptAndSoyFromCurrentPackage();
	}
}
