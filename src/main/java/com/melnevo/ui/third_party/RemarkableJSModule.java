/*
 * Registers the minified Remarkable library, then adds a small Closure wrapper that re-exports the
 * browser global through a provided namespace, so Closure code can use it via ts.remarkable.
 */
package com.melnevo.ui.third_party;

import java.util.Arrays;
import java.util.Collections;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/**
 * A {@link JavaScriptModuleBase} which contains the Remarkable library.
 */
public class RemarkableJSModule extends JavaScriptModuleBase {

	/** The JavaScript namespace. */
	public static final String NAMESPACE = "remarkable";

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// The prefix is registered on the shared manager instance before any file is added.
		JavaScriptManager.getInstance().addNonClosureNamespacePrefix("REMARKABLE.");

		String namespace = RemarkableJSModule.NAMESPACE + ":" + RemarkableJSModule.NAMESPACE;
		this.addSimpleLibraryFromClassPath(namespace, JavaScriptFile.EType.CODE_LIBRARY, "remarkable.min.js");
		// The generated text is goog.provide("ts.remarkable"); followed by
		// ts.remarkable.Remarkable = window.Remarkable; the wrapper lists the
		// "remarkable:remarkable" library key so that it is tied to the loaded script.
		this.addClosureJavaScript(RemarkableJSModule.NAMESPACE, JavaScriptFile.EType.CODE_LIBRARY,
				"goog.provide(\"ts." + RemarkableJSModule.NAMESPACE + "\");\n" + "\n" + "ts." + NAMESPACE + ".Remarkable"
						+ " = window.Remarkable;",
				Collections.singletonList(RemarkableJSModule.NAMESPACE), Arrays.asList(namespace));
	}

}
