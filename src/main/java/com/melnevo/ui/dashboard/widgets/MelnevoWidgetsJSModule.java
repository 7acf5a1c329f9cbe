/*
 * JavaScript module for dashboard widgets that adds its own package's scripts and templates along
 * with the flot and threejs libraries.
 */
package com.melnevo.ui.dashboard.widgets;

import java.util.Arrays;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/** JavaScript module for melnevo.dashboard.widgets */
public class MelnevoWidgetsJSModule extends JavaScriptModuleBase {

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		addCustomJavaScriptAndSoyFromCurrentPackage(Arrays.asList("flot", "threejs"));
	}
}
