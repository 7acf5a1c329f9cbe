/*
 * JavaScript module for the charts package that hands the flot library name to the base helper
 * along with the package's own scripts.
 */
package com.melnevo.ui.charts;

import java.util.Arrays;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/** JavaScript module for melnevo.charts */
public class MelnevoChartsJSModule extends JavaScriptModuleBase {

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		addCustomJavaScriptAndSoyFromCurrentPackage(Arrays.asList("flot"));
	}
}
