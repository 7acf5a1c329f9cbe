/*
 * JavaScript module for the architecture perspective's editor that adds the custom scripts and Soy
 * templates from its own package.
 */
package com.melnevo.ui.architecture.editor;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/**
 * JavaScript modules for editor in architecture perspective
 */
public class MelnevoArchitectureEditorJSModule extends JavaScriptModuleBase {

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Only the files in this package are added; no generated JavaScript is added.
		addCustomJavaScriptAndSoyFromCurrentPackage();
	}
}
